/*
 * Runs a verified video-prescription import and reports the outcome with a toast. On success the
 * dialog closes and a short toast names the activated blueprint in the language tr chooses. On
 * failure the dialog stays open and a long toast shows the error message, or a localized fallback
 * when the message is null.
 */
package com.veltador.app.china

import android.app.Dialog
import android.widget.Toast

internal suspend fun importVerifiedVideoPrescription(
    activity: MainActivity,
    rawUrl: String,
    dialog: Dialog
) {
    val result = activity.importVerifiedYoutubePrescriptionToPlan(rawUrl, false)
    result.onSuccess { blueprint ->
        dialog.dismiss()
        Toast.makeText(
            activity,
            activity.tr(
                "✓ 已导入并激活：${blueprint.titleZh}",
                "✓ Imported & activated: ${blueprint.titleEn}",
                "✓ インポート完了：${blueprint.titleJa}"
            ),
            Toast.LENGTH_SHORT
        ).show()
    }
    result.onFailure { err ->
        Toast.makeText(
            activity,
            err.message ?: activity.tr(
                "视频模板校验未通过",
                "Video template verification failed",
                "動画テンプレート検証エラー"
            ),
            Toast.LENGTH_LONG
        ).show()
    }
}
