package com.telletro.androidsmashapp.databinding

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.github.clans.fab.FloatingActionButton
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.telletro.androidsmashapp.R
import com.telletro.androidsmashapp.viewModel.MainActivityViewModel

/**
 * Written by hand in the form of the binding that the data-binding generator makes for
 * res/layout/activity_main.xml: no generator runs in this Maven build. The layout binds no
 * expressions, so there is nothing to execute.
 */
class ActivityMainBinding(bindingComponent: DataBindingComponent?, root: View) :
    ViewDataBinding(bindingComponent, root, 0) {

    /**
     * Every one of these views must exist in the layout. A missing id throws here, when the
     * binding is built, rather than on first use.
     */
    @JvmField val webView: WebView = root.findViewById(R.id.webView)!!
    @JvmField val progressBar: ProgressBar = root.findViewById(R.id.progressBar)!!
    @JvmField val navigation: BottomNavigationView = root.findViewById(R.id.navigation)!!
    @JvmField val fab: FloatingActionButton = root.findViewById(R.id.fab)!!
    @JvmField val fabBackHome: FloatingActionButton = root.findViewById(R.id.fabBackHome)!!

    /**
     * setVariable rejects every id, so this is assigned directly, and nothing in this binding
     * reads it.
     */
    var vm: MainActivityViewModel? = null

    init {
        // This tags the root so that DataBindingUtil.getBinding(root) finds this binding again.
        setRootTag(root)
    }

    override fun setVariable(variableId: Int, value: Any?): Boolean = false

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean = false

    override fun executeBindings() {}

    override fun invalidateAll() {}

    override fun hasPendingBindings(): Boolean = false
}
