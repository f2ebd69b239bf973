package databinding

import android.view.LayoutInflater
import android.widget.ProgressBar
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.view.FloatingContainer

/** Binding of layout `floating`: the bubble's FloatingContainer and its `loading` indicator. */
class FloatingBinding private constructor(val root: FloatingContainer, val loading: ProgressBar) {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FloatingBinding {
            val root = inflater.inflate(R.layout.floating, null, false) as FloatingContainer
            return FloatingBinding(root, root.findViewById(R.id.loading))
        }
    }
}
