package com.privilio.crm.debug.ui

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rule the voice fill rests on: only an explicitly assigned worker is taken as the assignee. */
class TaskVoiceParserTest {
    private val names = listOf("u2" to "李销售", "u3" to "张工")

    @Test fun anExplicitlyAssignedWorkerIsFoundAndAPassingMentionIsNot() {
        val assigned = parseTaskVoice("安排张工处理空调报修", names, LocalDate.of(2026, 3, 2))
        assertEquals(listOf("u3") to true, assigned.assigneeIds to assigned.assigneeExact)
        val mentioned = parseTaskVoice("今天去找张工拿配件", names, LocalDate.of(2026, 3, 2))
        assertEquals(emptyList<String>(), mentioned.assigneeIds)
    }
}
