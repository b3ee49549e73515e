// Stand-in for the lock vendor's SDK, which no reachable registry serves: written from its callers.
package de.kisi.android.st2u

data class Login(val loginId: Int, val secret: String, val phoneKey: String, val certificate: String)
