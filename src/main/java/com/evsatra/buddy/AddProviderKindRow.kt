package com.evsatra.buddy

import android.widget.EditText
import com.evsatra.buddy.ai.ProviderKind
import kotlin.jvm.internal.Ref

internal class AddProviderKindRow(
    private val kind: Ref.ObjectRef<ProviderKind>,
    private val baseUrlField: EditText,
    private val modelField: EditText,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Index maps by ProviderKind declaration order, so picker entries must follow that order.
        // An out-of-range index throws.
        kind.element = ProviderKind.values()[index]
        // Picking a provider kind refills the URL and model fields with its defaults.
        baseUrlField.setText(kind.element!!.defaultBaseUrl)
        modelField.setText(kind.element!!.defaultModel)
    }
}
