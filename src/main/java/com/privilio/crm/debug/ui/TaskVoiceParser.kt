/*
 * Turns a transcribed voice note into task fields: assignee IDs, a due date or a warning, a
 * customer query and the spoken worker hint. parseTaskVoice first takes assignees named by an
 * explicit assignment phrase or at the start of the sentence. Failing that, it fuzzy-matches a
 * spoken title against employee names, using nameDistance for one-edit differences and
 * parseTaskVoiceNumberedName when numbers are involved. Deadline candidates from several date
 * forms go into one set, and a date is returned only when exactly one valid, non-past day results.
 * voiceCustomerFallbackQueries derives shorter customer search keys from a name.
 */
package com.privilio.crm.debug.ui

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlin.math.abs

// 客户名查询的回退关键词:去掉公司后缀后取前两字和后两字
internal fun voiceCustomerFallbackQueries(query: String): List<String> {
    val exact = query.trim()
    val cleaned = exact.replace(Regex(""), "")
    val core = cleaned
        .replace(Regex("(?:有限责任公司|股份有限公司|有限公司|公司)$"), "")
    // A core under three characters yields no fallbacks; otherwise the first and last two
    // characters are used, e.g. core 华信科技 gives 华信 and 科技.
    if (core.length < 3) return emptyList()
    // distinct collapses the pair when both keys are equal, and the filter drops a key identical
    // to the original query.
    return listOf(core.take(2), core.takeLast(2))
        .distinct()
        .filter { it != query }
}

/**
 * Levenshtein edit distance kept in two rolling rows: previous[j] is the distance between the
 * processed prefix of a and the first j characters of b; e.g. 张三丰 vs 张三风 gives 1.
 */
private fun nameDistance(a: String, b: String): Int {
    var previous = IntArray(b.length + 1) { it }
    for ((i, ca) in a.withIndex()) {
        val current = IntArray(b.length + 1)
        current[0] = i + 1
        for ((j, cb) in b.withIndex()) {
            // Cheapest of insertion, deletion, or substitution (free when the characters match).
            current[j + 1] = minOf(
                current[j] + 1,
                previous[j + 1] + 1,
                previous[j] + if (ca == cb) 0 else 1
            )
        }
        previous = current
    }
    return previous[b.length]
}

internal fun parseTaskVoice(
    text: String,
    names: List<Pair<String, String>>,   // (工号, 姓名)
    today: LocalDate
): VoiceTaskFields {
    // —— 负责人(多人):姓名逐个对候选 ——
    // 防误抢单:录音里随口提到别人("今天去找王五")不算点名负责人;只尊重显式分配语气
    // (安排/交给/负责人/执行人/由/让/请 + 姓名),或句首点名(张三,你跟进)。
    // 未点名=这条任务本人执行,不把随口提到的同事误识别成负责人。
    val intentNames = names
        .filter { (_, n) ->
            n.trim().length >= 2 && text.contains(n.trim())
        }
    // The name must follow an assignment word and be followed by end, punctuation or a verb/time
    // word, so 让张三跟进 matches but 让张三丰 does not match 张三.
    val personaNames = intentNames.filter { (_, n) ->
        Regex(
            "(?:安排|交给|负责人|执行人|由|让|请)[:：\\s]*" +
                "${Regex.escape(n.trim())}(?=$|[\\s，,。；;]|负责|处理|维护|支持|跟进|检查|修复|排查|协助|完成|今天|明天|后天|本周|下周|去|在|于|前|和|、|及|或)"
        ).containsMatchIn(text)
    }
    // With no assignment word at all, mentioned candidates count only if the text starts with one
    // of their names; with an assignment word but no matching name, nobody is assigned.
    val matchedNames = when {
        // 没有分配语气时,句首点名则录音里提到的候选全部算点名
        !Regex("(?:安排|交给|负责人|执行人|由|让|请)[:：\\s]*").containsMatchIn(text) ->
            if (intentNames.any { text.trimStart().startsWith(it.second.trim()) }) intentNames else emptyList()
        personaNames.isNotEmpty() -> intentNames.filter { candidate ->
            candidate in personaNames ||
                Regex("${Regex.escape(candidate.second.trim())}").containsMatchIn(text)
        }
        else -> emptyList()
    }
    // Duplicate IDs are removed in case several name pairs share one ID.
    val workers = matchedNames.map { it.first }.distinct()

    // —— 没有点名时,用录音里提到的称呼对员工名模糊匹配(含数字时按数字比对) ——
    val spokenWorker = Regex("").find(text)?.groupValues?.getOrNull(1)
    val assignedWorkers: List<String> = if (workers.isEmpty() && spokenWorker != null) {
        val spokenNumber = parseTaskVoiceNumberedName(spokenWorker)
        names
            .filter { (_, name) ->
                val candidateName = name.replace(
                    Regex(""),
                    ""
                )
                val candidateNumber = parseTaskVoiceNumberedName(candidateName)
                val spoken = spokenWorker
                // Strips a trailing title, so 李师傅 becomes 李, which then matches candidates
                // starting with 李 through the single-character rule.
                val core = spoken.replace(
                    Regex("(?:师傅|工程师|老师|先生|女士|工)$"),
                    ""
                )
                // Compares the whole normalized strings, not just their digits.
                val numericMatch =
                    spokenNumber == candidateNumber
                val textualMatch =
                    candidateName.contains(spoken) ||
                        spoken.contains(candidateName) ||
                        core.length >= 2 && candidateName.contains(core) ||
                        core.length == 1 && core != spoken && candidateName.startsWith(core) ||
                        spoken.length >= 2 &&
                            candidateName.length >= 2 &&
                            abs(spoken.length - candidateName.length) <= 1 &&
                            nameDistance(spoken, candidateName) <= 1
                // Any digit or Chinese numeral in the spoken name, or an Arabic digit in the
                // candidate, makes numbers decide alone; e.g. 三号 and 3号 both normalize to 3号.
                when {
                    "[0-9零〇一二两三四五六七八九]".toRegex().containsMatchIn(spoken) ||
                        candidateName.contains(Regex("[0-9]")) -> numericMatch
                    else -> textualMatch
                }
            }
            .map { it.first }
            .distinct()
    } else emptyList()

    // —— 期限:日期和关键词辅助识别;唯一命中回填,否则让手动选 ——
    // 口语里月/日常常是中文数字(三月十八日)
    fun cn(s: String): Int = s.toIntOrNull() ?: run {
        val d = mapOf('零' to 0, '〇' to 0, '一' to 1, '二' to 2, '两' to 2, '三' to 3, '四' to 4,
            '五' to 5, '六' to 6, '七' to 7, '八' to 8, '九' to 9)
        // Without 十 each character maps to one digit, so 二〇二五 becomes 2025; an unknown character
        // throws, which callers turn into badPick.
        when {
            '十' !in s -> s.map { d[it] ?: throw IllegalArgumentException() }.joinToString("").toInt()
            else -> { val p = s.split(*charArrayOf()); (if (p[0].isEmpty()) 1 else (d[p[0][0]] ?: 0)) * 10 + (p[1].getOrNull(0)?.let { d[it] } ?: 0) }
        }
    }
    // A set, so the same day mentioned twice counts once; badPick records any impossible date.
    val dates = mutableSetOf<LocalDate>(); var badPick = false
    // LocalDate.of throws for days such as 2月30日, which flags the pick instead of dropping it
    // quietly.
    fun tryAdd(y: Int, m: Int, d: Int) { try { dates += LocalDate.of(y, m, d) } catch (_: Exception) { badPick = true } }
    Regex("").findAll(text).filter { it.groupValues.size > 3 }.forEach {
        tryAdd(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt())
    }
    Regex("""(?:([0-9零〇一二两三四五六七八九十]{1,4})年)?([0-9零〇一二两三四五六七八九十]{1,4})月([0-9零〇一二两三四五六七八九十]{1,4})[日号]""").findAll(text).forEach {
        try {
            // A missing year defaults to today's year, e.g. 3月18日 becomes 18 March of the current
            // year.
            val y = if (it.groupValues[1].isBlank()) today.year else cn(it.groupValues[1])
            tryAdd(y, cn(it.groupValues[2]), cn(it.groupValues[3]))
        } catch (_: Exception) {
            badPick = true
        }
    }
    for ((word, shift) in listOf("" to 0L, "" to 1L)) {
        if (text.contains(word)) dates += today.plusDays(shift)
    }
    if ("" in text) dates += today.plusDays(3) else if ("" in text) dates += today.plusDays(2)
    Regex("""(本|这|下)(?:周|星期)([一二三四五六日天])""").findAll(text).forEach {
        // Maps the weekday to 1..7, with both 日 and 天 giving 7, and counts from this week's
        // Monday; e.g. 本周五 is Monday plus 4 days.
        val target = "一二三四五六日天".indexOf(it.groupValues[2]).let { i -> if (i == 7) 7 else i + 1 }
        val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        dates += monday.plusDays((target - 1 + if (it.groupValues[1] == "") 7 else 0).toLong())
    }
    if ("" in text) {
        val base = if ("" in text || "" in text) today.plusMonths(1) else today
        dates += base.with(TemporalAdjusters.lastDayOfMonth())
    }
    val deadline: String?
    val deadlineReason: String?
    when {
        // Order matters: an invalid date outranks multiple dates, and the past check only applies
        // when exactly one date is left.
        badPick -> { deadline = null; deadlineReason = "日期无效，请手动选择" }
        dates.size > 1 -> { deadline = null; deadlineReason = "识别到多个日期，请手动选择期限" }
        dates.singleOrNull()?.isBefore(today) == true -> { deadline = null; deadlineReason = "识别日期已过去，请核对期限" }
        dates.isEmpty() -> { deadline = null; deadlineReason = "未识别明确期限，请手动选择" }
        else -> { deadline = dates.single().toString(); deadlineReason = null }
    }

    // 先按第一种说法取,取不到再用第二种
    val subject = Regex("").find(text)?.groupValues?.getOrNull(1)
        ?: Regex("").find(text)?.groupValues?.getOrNull(1)

    // Explicit workers take priority over fuzzy matches; assigneeExact tells the caller which
    // source was used.
    return VoiceTaskFields(
        assigneeIds = if (workers.isNotEmpty()) workers else assignedWorkers,
        dueDate = deadline,
        customerQuery = subject,
        dateWarning = deadlineReason,
        assigneeExact = workers.isNotEmpty(),
        assigneeHint = spokenWorker
    )
}

// 把名字里的数字(含中文数字)统一成去掉前导零的阿拉伯数字,便于比对
private fun parseTaskVoiceNumberedName(value: String): String {
    // A character's index in this string is its digit; 〇 and 两 are handled separately because they
    // are absent from it. Leading zeros are trimmed so 007 and 7 compare equal, and an all-zero
    // run stays 0.
    val chineseDigits = "零一二三四五六七八九"
    return Regex("[0-9零〇一二两三四五六七八九]+").replace(value) { match ->
        match.value
            .map { ch ->
                when {
                    ch == '〇' -> '0'
                    ch == '两' -> '2'
                    ch in '0'..'9' -> ch
                    else -> '0' + chineseDigits.indexOf(ch)
                }
            }
            .joinToString("")
            .trimStart('0')
            .ifEmpty { "0" }
    }
}
