/*
 * Contract breach error; being an IllegalArgumentException, generic argument handlers also catch
 * it.
 */
package dev.koj.monitor.contract

class ContractViolation(message: String) : IllegalArgumentException(message)
