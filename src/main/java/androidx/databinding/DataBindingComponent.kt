package androidx.databinding

/**
 * Written by hand: an app's data-binding build generates this interface, and no generator runs
 * in this Maven build. This layout binds no adapters, so it is empty.
 */
interface DataBindingComponent
