/*
 * Groups convertible units into labelled categories. In each category the first unit has factor
 * 1.0, and each other unit's number is its size in that first unit, so two units of one category
 * relate through that shared base.
 */
package com.example.ui.tools

enum class UnitCategory(val label: String, val units: List<UnitItem>) {
    /**
     * Base is meters, so 5 km in miles is 5 × 1000 / 1609.344 ≈ 3.107.
     */
    LENGTH("Length", listOf(
        UnitItem("Meters", "m", 1.0),
        UnitItem("Kilometers", "km", 1000.0),
        UnitItem("Centimeters", "cm", 0.01),
        UnitItem("Millimeters", "mm", 0.001),
        UnitItem("Miles", "mi", 1609.344),
        UnitItem("Yards", "yd", 0.9144),
        UnitItem("Feet", "ft", 0.3048),
        UnitItem("Inches", "in", 0.0254),
        UnitItem("Nautical Miles", "nm", 1852.0)
    )),
    /**
     * Base is kilograms, where 1 lb = 0.45359237 kg.
     */
    WEIGHT("Weight", listOf(
        UnitItem("Kilograms", "kg", 1.0),
        UnitItem("Grams", "g", 0.001),
        UnitItem("Milligrams", "mg", 0.000001),
        UnitItem("Pounds", "lbs", 0.45359237),
        UnitItem("Ounces", "oz", 0.02834952),
        UnitItem("Metric Tons", "t", 1000.0),
        UnitItem("Stones", "st", 6.35029)
    )),
    /**
     * Temperature scales differ by an offset as well as a ratio, so these equal 1.0 factors alone
     * do not relate the units.
     */
    TEMP("Temp", listOf(
        UnitItem("Celsius", "°C", 1.0),
        UnitItem("Fahrenheit", "°F", 1.0),
        UnitItem("Kelvin", "K", 1.0)
    )),
    /**
     * Base is hectopascals, where 1 atm = 1013.25 hPa and 1 kPa = 10 hPa.
     */
    PRESSURE("Pressure", listOf(
        UnitItem("Hectopascals", "hPa", 1.0),
        UnitItem("PSI", "psi", 68.9476),
        UnitItem("Bar", "bar", 1000.0),
        UnitItem("Atmospheres", "atm", 1013.25),
        UnitItem("mmHg / Torr", "mmHg", 1.33322),
        UnitItem("Kilopascals", "kPa", 10.0)
    )),
    /**
     * Base is km/h, so 10 m/s is 36 km/h, and 36 / 1.852 ≈ 19.44 kn.
     */
    SPEED("Speed", listOf(
        UnitItem("km/h", "km/h", 1.0),
        UnitItem("mph", "mph", 1.60934),
        UnitItem("m/s", "m/s", 3.6),
        UnitItem("Knots", "kn", 1.852),
        UnitItem("ft/s", "ft/s", 1.09728)
    )),
    AREA("Area", listOf(
        UnitItem("Square Meters", "m²", 1.0),
        UnitItem("Square Kilometers", "km²", 1000000.0),
        UnitItem("Square Feet", "ft²", 0.092903),
        UnitItem("Square Miles", "mi²", 2.58998811e6),
        UnitItem("Acres", "ac", 4046.86),
        UnitItem("Hectares", "ha", 10000.0)
    )),
    /**
     * Base is liters, and the US and UK gallons differ (3.78541 vs 4.54609 L).
     */
    VOLUME("Volume", listOf(
        UnitItem("Liters", "L", 1.0),
        UnitItem("Milliliters", "mL", 0.001),
        UnitItem("Gallons (US)", "gal", 3.78541),
        UnitItem("Gallons (UK)", "gal UK", 4.54609),
        UnitItem("Fluid Ounces", "fl oz", 0.0295735),
        UnitItem("Cubic Meters", "m³", 1000.0),
        UnitItem("Cups", "cup", 0.236588)
    )),
    /**
     * Base is joules, where 1 kWh = 1000 W × 3600 s = 3.6e6 J.
     */
    ENERGY("Energy", listOf(
        UnitItem("Joules", "J", 1.0),
        UnitItem("Kilojoules", "kJ", 1000.0),
        UnitItem("Calories", "cal", 4.184),
        UnitItem("Kilocalories", "kcal", 4184.0),
        UnitItem("Kilowatt-hours", "kWh", 3.6e6),
        UnitItem("BTU", "BTU", 1055.06)
    ))
}
