package com.example

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State

class MainActivityExternalSyntheticLambda12(private val flag: Boolean, private val activity: MainActivity, private val state1: State<*>, private val state2: State<*>, private val state3: State<*>, private val state4: State<*>, private val state5: State<*>, private val state6: State<*>, private val state7: State<*>) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Throws ClassCastException unless p1 is a Composer and p2 an Int; captured values pass
        // through in constructor order.
        return MainActivity.onCreateLambda47(flag, activity, state1, state2, state3, state4, state5, state6, state7, p1 as Composer, p2 as Int)
    }
}
