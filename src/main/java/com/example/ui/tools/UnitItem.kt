/*
 * Plain value holder for a unit's name, symbol and factorToBase, compared by value as a data
 * class.
 */
package com.example.ui.tools

data class UnitItem(val name: String, val symbol: String, val factorToBase: Double)
