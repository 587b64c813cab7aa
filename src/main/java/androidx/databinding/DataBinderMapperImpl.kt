package androidx.databinding

import android.view.View
import com.telletro.androidsmashapp.R
import com.telletro.androidsmashapp.databinding.ActivityMainBinding

/**
 * Written by hand in place of the mapper that an app's data-binding build generates:
 * DataBindingUtil finds the binding of each layout through it.
 */
class DataBinderMapperImpl : DataBinderMapper() {

    /**
     * Only activity_main maps to a binding; any other layout id gives null.
     */
    override fun getDataBinder(bindingComponent: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        if (layoutId == R.layout.activity_main) ActivityMainBinding(bindingComponent, view) else null

    /**
     * Layouts with several root views never get a binding from this mapper.
     */
    override fun getDataBinder(bindingComponent: DataBindingComponent?, view: Array<View>, layoutId: Int): ViewDataBinding? =
        null

    // The layout is a plain one: its views carry no binding tags.
    override fun getLayoutId(tag: String?): Int = 0

    override fun convertBrIdToString(id: Int): String? = null
}
