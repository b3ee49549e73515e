// Stand-in for the lock vendor's SDK, which no reachable registry serves: written from its callers.
package de.kisi.android.st2u

enum class UnlockError {
  NONE,
  NO_LOGIN
}
