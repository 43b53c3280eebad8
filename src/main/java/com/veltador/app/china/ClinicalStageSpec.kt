/*
 * An immutable stage record with a title, desc and reqFastMin; equality compares all three.
 */
package com.veltador.app.china

data class ClinicalStageSpec(val title: String, val desc: String, val reqFastMin: Int)
