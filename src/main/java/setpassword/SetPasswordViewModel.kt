/*
 * Holds the password being typed and runs the save job, SuspendTaskLambda index 5, when asked.
 * onClickSave returns the launched Job so callers can join it. JobsTest expects a PBKDF2
 * credential for args.personGuid in DataLayer and result set to ("password_set_result", true).
 */
package setpassword

import androidx.lifecycle.*
import app.background.SuspendTaskLambda
import data.DataLayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

data class SetPasswordArgs(val personGuid: String)

data class SetPasswordUiState(val password: String = "")

class SetPasswordViewModel(val args: SetPasswordArgs, val dataLayer: Lazy<DataLayer>) : ViewModel() {
    val uiState = MutableStateFlow(SetPasswordUiState())

    /**
     * Null until finishWithResult is called, then the key and value last passed to it.
     */
    val result = MutableStateFlow<Pair<String, Any>?>(null)

    fun onPasswordChanged(password: String) { uiState.value = SetPasswordUiState(password) }

    fun onClickSave() = viewModelScope.launch { SuspendTaskLambda(this@SetPasswordViewModel, 5).invokeSuspend(Unit) }

    fun finishWithResult(key: String, value: Any) { result.value = key to value }
}
