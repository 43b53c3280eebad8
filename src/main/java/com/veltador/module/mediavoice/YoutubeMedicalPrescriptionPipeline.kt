/*
 * Turns a YouTube link or a bare video ID into one fixed, curated interval-walking prescription. A
 * URL goes through extractYoutubeVideoId, which checks the scheme and host against allowed sets
 * and then takes the ID from the path or query, depending on the host. A bare ID goes through
 * parsePrescriptionByVerifiedVideoId, which checks its format. Both entry points end in
 * buildVerifiedPrescriptionForVideoId, which rejects IDs outside the whitelist and otherwise
 * returns the same hard-coded template with only the ID filled in. Rejections come back as
 * Result.failure holding IllegalArgumentException instead of being thrown.
 */
package com.veltador.module.mediavoice

import com.veltador.core.algorithm.iwt.IwtPrescriptionConfig
import com.veltador.core.api.MilestoneBenefitCard
import com.veltador.core.api.PostureRuleCard
import com.veltador.core.api.StructuredVideoPrescription
import java.net.URI

/**
 * Holds no instance state; every method reads only companion constants, so separate instances
 * behave identically.
 */
class YoutubeMedicalPrescriptionPipeline {

    companion object {
        const val REFERENCE_SHINSHU_VIDEO_ID = ""
        const val REFERENCE_SHINSHU_URL = ""

        /**
         * Copied into every built prescription's templateVersion field.
         */
        const val TEMPLATE_VERSION_SHINSHU_2026 = "v2.0-shinshu-curated-2026"

        private val VIDEO_ID_REGEX = Regex("")
        /**
         * Compared against the lowercased URI scheme, so an upper-case scheme such as "HTTPS" is
         * accepted too.
         */
        val ALLOWED_SCHEMES: Set<String> = setOf("https", "http")
        /**
         * Checked against the lowercased host; a host must be in this set and also match a branch
         * of the when in extractYoutubeVideoId to yield an ID.
         */
        val TRUSTED_YOUTUBE_HOSTS: Set<String> = setOf(
            "",
            "",
            "",
            "",
            ""
        )

        /** 
         * 仅允许白名单中的视频 ID 生成处方。
         */
        val VERIFIED_VIDEO_TEMPLATE_WHITELIST: Set<String> = setOf(
            REFERENCE_SHINSHU_VIDEO_ID
        )
    }

    /**
     * Returns the extracted ID, or null on any rejection; a malformed URI also gives null instead
     * of throwing.
     */
    fun extractYoutubeVideoId(rawUrl: String, allowBareVideoId: Boolean = false): String? {
        // Trimming keeps surrounding whitespace from failing the regex or the URI parse.
        val candidate = rawUrl.trim()
        if (candidate.isEmpty()) return null
        // Only used when the caller opts in; parseVideoToPrescription keeps the default false, so
        // it accepts full URLs only.
        if (allowBareVideoId && VIDEO_ID_REGEX.matches(candidate)) return candidate

        // The URI constructor throws on a malformed string, and runCatching turns that into null.
        val uri = runCatching { URI(candidate) }.getOrNull() ?: return null
        // A relative reference has no scheme and is rejected here.
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme !in ALLOWED_SCHEMES) return null

        // Opaque URIs such as "https:foo" have no host and are rejected.
        val host = uri.host?.lowercase() ?: return null
        if (host !in TRUSTED_YOUTUBE_HOSTS) return null

        // Empty segments are dropped, so "/shorts//abc/" becomes ["shorts", "abc"] and doubled or
        // trailing slashes don't change the count.
        val pathParts = uri.path.orEmpty().split('/').filter { it.isNotEmpty() }
        val id = when (host) {
            "youtu.be", "www.youtu.be" -> pathParts.takeIf { it.size == 1 }?.getOrNull(0)
            "youtube.com", "www.youtube.com", "m.youtube.com" -> when {
                // Uses the raw, undecoded query, so a percent-encoded value stays encoded and must
                // still pass the final regex; singleOrNull gives null when zero or several
                // parameters match.
                pathParts.size == 1 && pathParts[0] == "watch" -> uri.rawQuery
                    ?.split('&')
                    ?.mapNotNull {
                        val idx = it.indexOf('=')
                        // Drops parameters with no '=' and ones with an empty key, such as "=x".
                        if (idx <= 0) return@mapNotNull null
                        val key = it.substring(0, idx)
                        val value = it.substring(idx + 1)
                        if (key == "") value else null
                    }
                    ?.singleOrNull()

                // Takes the second segment only when exactly two are present; "/embed/abc/extra"
                // yields null.
                pathParts.size == 2 && (pathParts[0] == "shorts" || pathParts[0] == "embed") -> pathParts[1]
                else -> null
            }
            else -> null
        }

        // A single format check covers the IDs from every branch.
        return id?.takeIf { VIDEO_ID_REGEX.matches(it) }
    }

    /**
     * The error message quotes the untrimmed input, while the check runs on the trimmed value.
     */
    fun parsePrescriptionByVerifiedVideoId(rawVideoId: String): Result<StructuredVideoPrescription> {
        val videoId = rawVideoId.trim()
        if (!VIDEO_ID_REGEX.matches(videoId)) {
            return Result.failure(
                IllegalArgumentException("Invalid 11-character YouTube video ID boundary: $rawVideoId")
            )
        }
        // Shares the builder with the URL path, so both paths apply the same whitelist gate.
        return buildVerifiedPrescriptionForVideoId(videoId)
    }

    fun parseVideoToPrescription(youtubeUrl: String): Result<StructuredVideoPrescription> {
        // A null result gives the same message whether the scheme, the host, the path shape or the
        // ID format failed.
        val videoId = extractYoutubeVideoId(youtubeUrl)
            ?: return Result.failure(
                IllegalArgumentException("Untrusted domain, scheme, or invalid YouTube URL format: $youtubeUrl")
            )
        return buildVerifiedPrescriptionForVideoId(videoId)
    }

    private fun buildVerifiedPrescriptionForVideoId(videoId: String): Result<StructuredVideoPrescription> {
        // The message lists the entire whitelist alongside the rejected ID.
        if (videoId !in VERIFIED_VIDEO_TEMPLATE_WHITELIST) {
            return Result.failure(
                IllegalArgumentException(
                    "Unverified medical video ID ($videoId): not in curated clinical template whitelist $VERIFIED_VIDEO_TEMPLATE_WHITELIST"
                )
            )
        }

        // Timing works out to (180 + 180) s × 5 sets = 1800 s, or 30 minutes. Because the ID is
        // lowercased in prescriptionId, IDs that differ only in case map to the same
        // prescriptionId. validateOrThrow runs outside any runCatching, so anything it throws
        // escapes this Result-returning method.
        val config = IwtPrescriptionConfig(
            prescriptionId = "shinshu_iwt_${videoId.lowercase()}",
            nameCn = "信州大学标准日式间歇快走 (3分钟慢走+3分钟快走×5组)",
            sourceVideoUrl = "",
            slowDurationSec = 180,
            fastDurationSec = 180,
            totalSets = 5,
            slowTargetSpm = 100,
            fastTargetSpm = 130,
            baselineStrideMeters = 0.72,
            targetFastStrideGainMeters = 0.05
        ).validateOrThrow()

        // 快走阶段的三条姿势要领卡片
        val postureRuleCards = listOf(
            PostureRuleCard(
                ruleId = "POSTURE_GAZE_25M_SPINE",
                triggerPhase = "FAST_WALK_START",
                headlineCn = "要领一：视线看向前方25米，挺胸拔背",
                headlineEn = "Rule 1: Look 25m Ahead with a Straight Back",
                detailInstructionCn = "下巴微收，目光投向前方约25米地面，保持脊柱自然挺直，避免低头看手机或含胸驼背。",
                biomechanicsReasonCn = "信州大学能势博教授指出：视线看25米远可自然打开胸腔提升潮气量，并确保骨盆处于中立位，防止腰椎代偿受压。",
                keyframeTimestampSec = 78
            ),
            PostureRuleCard(
                ruleId = "POSTURE_ELBOW_90_DEGREE",
                triggerPhase = "FAST_WALK_MIDPOINT",
                headlineCn = "要领二：手肘弯曲90度，向后大幅摆臂",
                headlineEn = "Rule 2: Bend Elbows at 90 Degrees & Swing Vigorously",
                detailInstructionCn = "双臂手肘保持90度直角弯曲，像钟摆一样贴近身体两侧前后有力摆动，向后摆动时带动肩胛骨内收。",
                biomechanicsReasonCn = "90度大幅摆臂可通过躯干交叉反射带动骨盆旋转，帮助下肢自然迈出大步，同时多激活15%以上的上肢与核心肌群消耗。",
                keyframeTimestampSec = 115
            ),
            PostureRuleCard(
                ruleId = "POSTURE_STRIDE_PLUS_3_5CM_HEEL",
                triggerPhase = "STRIDE_DEVIATION_DETECTED",
                headlineCn = "要领三：步幅迈大3~5厘米，脚跟先着地",
                headlineEn = "Rule 3: Widen Stride by 3–5cm & Land on Your Heel",
                detailInstructionCn = "在平时最大步幅基础上再往前多迈出3到5厘米（约多出半个脚掌），前脚掌微翘，务必让脚后跟先接触地面再过渡到脚尖。",
                biomechanicsReasonCn = "大步幅脚跟着地能充分拉伸并刺激大腿四头肌、腘绳肌与臀大肌，使运动强度精准达到70%最大耗氧量（微喘但能简短交谈）。",
                keyframeTimestampSec = 148
            )
        )

        // 五个阶段的收益里程碑
        val benefits = listOf(
            MilestoneBenefitCard(
                milestoneDay = 1,
                milestoneStateCn = "",
                activeBenefitCn = "",
                activeBenefitJp = ""
            ),
            MilestoneBenefitCard(
                milestoneDay = 2,
                milestoneStateCn = "",
                activeBenefitCn = "骨骼肌 GLUT4 与 AS160 磷酸化胰岛素敏感性提升 (Karstoft et al., Diabetes Care 2013 PMID: 23002086 & Diabetologia 2014 PMID: 25099941)，餐后血糖波动收窄，平均体重开始下降约 1 公斤。",
                activeBenefitJp = ""
            ),
            MilestoneBenefitCard(
                milestoneDay = 8,
                milestoneStateCn = "",
                activeBenefitCn = "",
                activeBenefitJp = ""
            ),
            MilestoneBenefitCard(
                milestoneDay = 16,
                milestoneStateCn = "",
                activeBenefitCn = "",
                activeBenefitJp = ""
            ),
            MilestoneBenefitCard(
                milestoneDay = 20,
                milestoneStateCn = "",
                activeBenefitCn = "",
                activeBenefitJp = ""
            )
        )

        // Apart from videoId and the derived prescriptionId, every field is constant, so every
        // whitelisted ID receives identical content; sourceUrl is taken from the config so the two
        // values cannot drift apart.
        return Result.success(
            StructuredVideoPrescription(
                videoId = videoId,
                sourceUrl = config.sourceVideoUrl,
                titleCn = "",
                titleEn = "Japanese Interval Walking Training (IWT): 30 Mins/Day to Rejuvenate Fitness by 10 Years",
                titleJa = "日式间歇快走（インターバル速歩）—— 每天30分钟让身体年轻10岁的医学健走法",
                authoritySource = "日本信州大学医学部 能势博 (Prof. Hiroshi Nose) 教授团队 / TBS News 权威科普",
                prescriptionConfig = config,
                corePostureRules = postureRuleCards,
                physiologicalTimeline = benefits,
                templateVersion = TEMPLATE_VERSION_SHINSHU_2026,
                verificationStatus = "VERIFIED_CURATED_TEMPLATE",
                isCuratedTemplate = true
            )
        )
    }
}
