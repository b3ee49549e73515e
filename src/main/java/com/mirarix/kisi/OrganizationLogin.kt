package com.mirarix.kisi

import de.kisi.android.st2u.Login

data class OrganizationLogin(val systemId: Int, val login: Login)
