/*
 * Builds a placeholder drawable showing the first character of a text, drawn as a circle or a
 * rectangle.
 */
package com.lantetor.navcastslibrary.utils

import android.graphics.drawable.Drawable

import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator

class FallbackDrawableHelper {
    companion object {

        fun getFallbackDrawable(text : String?, circleCrop : Boolean = false) : Drawable {
            // Null or empty text leaves the label empty. The colour is still picked from that
            // label, so the colour follows the character shown.
            var firstCharacter = ""
            if (!text.isNullOrEmpty()) {
                firstCharacter = text.substring(0, 1)
            }
            if (circleCrop) {
                return TextDrawable.builder()
                        .buildRound(firstCharacter, ColorGenerator.MATERIAL.getColor(firstCharacter))
            }
            return TextDrawable.builder()
                    .buildRect(firstCharacter, ColorGenerator.MATERIAL.getColor(firstCharacter))
        }
    }
}
