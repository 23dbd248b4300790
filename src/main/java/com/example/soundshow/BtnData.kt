/*
 * Immutable button record with a numeric id, a title and a subtitle, shown by BtnAdapter rows.
 */
package com.example.soundshow

data class BtnData(
    val id: Int,
    val title: String,
    val subtitle: String
)
