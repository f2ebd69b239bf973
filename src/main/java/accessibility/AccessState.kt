package accessibility

import androidx.lifecycle.MutableLiveData

/**
 * The LiveData is built on first value access, starting at false.
 */
class AccessState {
    companion object {
        @JvmField
        val runningLiveData = lazy { MutableLiveData(false) }
    }
}
