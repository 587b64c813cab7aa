/*
 * Holds screen state for a host activity as six Boolean LiveData flags, all starting false, each
 * changed only through its own setter and exposed read-only so observers cannot write it. It also
 * carries five reassignable callbacks that start as no-ops, so invoking one before it is assigned
 * does nothing.
 */
package com.telletro.androidsmashapp.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MainActivityViewModel : ViewModel(){

     /**
      * Each callback defaults to an empty lambda; gameBackMenu ignores its url until something
      * replaces it.
      */
     var gameBackMenu = { url: String ->  }
     var hideBack = {  }
     var showBack = {  }
     var goUrl  =  { }
     var openOutSideWeb:(String)->Unit  = {}
     /**
      * The private mutable holder and the public LiveData below are the same object, typed
      * read-only for outside callers.
      */
     private val _isGaming = MutableLiveData(false)
     val isGaming: LiveData<Boolean> = _isGaming

     private val _showHomeIcon = MutableLiveData(false)
     val showHomeIcon: LiveData<Boolean> = _showHomeIcon

     private val _isLogin = MutableLiveData(false)
     val isLogin: LiveData<Boolean> = _isLogin

     private val _isRegister = MutableLiveData(false)
     val isRegister: LiveData<Boolean> = _isRegister

     private val _isDeposit = MutableLiveData(false)
     val isDeposit: LiveData<Boolean> = _isDeposit

     private val _isBackMakeDeposit= MutableLiveData(false)
     val isBackMakeDeposit: LiveData<Boolean> = _isBackMakeDeposit

     /**
      * Writes through value, so it must run on the main thread; observers are notified even when
      * the new value equals the old one.
      */
     fun setNavigation(isGame: Boolean) {
         _isGaming.value = isGame
     }

     fun setShowHomeIcon(show: Boolean) {
         _showHomeIcon.value = show
     }

    fun setLoginEvent(isLogin: Boolean) {
        _isLogin.value = isLogin
    }

    fun setRegisterEvent(isRegister: Boolean) {
        _isRegister.value = isRegister
    }

     fun setDepositEvent(isDeposit: Boolean) {
        _isDeposit.value = isDeposit
    }

    fun setBackMakeDepositEvent(isBackMakeDeposit: Boolean) {
        _isBackMakeDeposit.value = isBackMakeDeposit
    }

}
