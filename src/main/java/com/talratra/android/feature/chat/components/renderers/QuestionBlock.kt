/*
 * Renders questions carried in props as a card of selectable options and sends the chosen answers
 * back as one text through the callback. parseQuestionItems turns the raw props list into
 * QuestionItem values. QuestionView draws each question and writes taps into a shared answers map
 * keyed by question text. chooseOption decides each new answer string, and chosenLabels reads it
 * back into labels. Answers and the submitted flag are saved per uiId. Once submitted, options
 * stop taking taps and the Send button gives way to an answered mark.
 */
package com.talratra.android.feature.chat.components.renderers

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.talratra.android.R
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.data.chat.ChatMessage
import java.util.Locale

/**
 * Questions from props.questions, each with options to choose (one, or several when
 * multiSelect). Once every question has an answer, Send hands the answers to [onSubmitAnswer] as
 * `<Answer question=".." value="..">..</Answer>` lines, one per question, and the block shows
 * itself answered. Nothing can be sent while the reply is still streaming.
 */
@Composable
fun QuestionBlock(msg: ChatMessage, loading: Boolean, onSubmitAnswer: ((String) -> Unit)?) {
    // Parsed on every recomposition; a missing or unreadable props value leaves no questions.
    val questions = parseQuestionItems(msg.props?.get("questions"))
    // Returning here happens before any remembered state is created, so a block with no valid
    // questions draws nothing and holds no state.
    if (questions.isEmpty()) return
    val msgQuestion = themed(CuiDark.msgQuestion, CuiLight.msgQuestion)
    // Maps each question's text to its answer string, so two questions with the same text share
    // one answer.
    val answers = rememberSaveable(msg.uiId, init = QuestionBlockAnswersState)
    val submitted = rememberSaveable(msg.uiId, init = QuestionBlockSubmittedState)
    // Complete only when every question has a non-empty answer; a question with no parsed options
    // can never be answered, so it keeps Send disabled.
    val complete = questions.all { !answers.value[it.question].isNullOrEmpty() }

    // The test tag lets UI tests find the card; the border is the question colour at 40% alpha.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = CuiTokens.Space.s1).testTag("chat_msg_question"),
        shape = RoundedCornerShape(CuiTokens.Radius.md),
        border = BorderStroke(CuiTokens.Line.regular, msgQuestion.copy(alpha = 0.4f)),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.padding(CuiTokens.Space.s3),
            verticalArrangement = Arrangement.spacedBy(CuiTokens.Space.s2),
        ) {
            // Every question gets the same enabled flag, so after submission no option reacts to
            // taps while the chosen marks stay shown.
            questions.forEach { q -> QuestionView(q, answers, enabled = !submitted.value, msgQuestion) }
            if (submitted.value) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(CuiTokens.Space.s1),
                ) {
                    Icon(
                        Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(CuiTokens.Icon.sm),
                        tint = msgQuestion,
                    )
                    // Same rule as ThinkingBlock's title: Chinese for any Chinese locale.
                    Text(
                        text = if (Locale.getDefault().language.equals("zh", ignoreCase = true)) "已回答" else "Answered",
                        style = MaterialTheme.typography.labelSmall,
                        color = msgQuestion,
                        fontWeight = FontWeight.Medium,
                    )
                }
            } else {
                // getValue cannot miss, since the button is enabled only when every question has
                // an answer. associate collapses questions with the same text into one line. The
                // button is disabled when the callback is null, so submitted is set only after an
                // answer was handed over.
                Button(
                    onClick = {
                        // One line per question, in the order of the questions.
                        val text = questions.associate { it.question to answers.value.getValue(it.question) }
                            .entries.joinToString("\n", transform = AnswerTagFormatter)
                        onSubmitAnswer?.invoke(text)
                        submitted.value = true
                    },
                    enabled = complete && !loading && onSubmitAnswer != null,
                    colors = ButtonDefaults.buttonColors(containerColor = msgQuestion),
                ) {
                    Text(stringResource(R.string.btn_send))
                }
            }
        }
    }
}

/**
 * Each tap replaces the whole answers map with a copy that holds this question's new answer, so
 * the state change is observed and saved.
 */
@Composable
private fun QuestionView(
    q: QuestionItem,
    answers: MutableState<Map<String, String>>,
    enabled: Boolean,
    msgQuestion: Color,
) {
    // Worked out from the stored answer string on every recomposition instead of being kept
    // separately.
    val chosen = chosenLabels(q, answers.value[q.question])
    Column(verticalArrangement = Arrangement.spacedBy(CuiTokens.Space.s1)) {
        if (q.header.isNotBlank()) {
            Text(
                text = q.header,
                style = MaterialTheme.typography.labelSmall,
                color = msgQuestion,
                fontWeight = FontWeight.Medium,
            )
        }
        Text(text = q.question, style = MaterialTheme.typography.bodyMedium)
        // Selection compares labels, so options with the same label light up together.
        q.options.forEach { option ->
            val selected = option.label in chosen
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(CuiTokens.Radius.sm))
                    .clickable(enabled = enabled) {
                        // Example: for a multi-select question with options A, B, C and answer "A,
                        // C", tapping B stores "A, B, C"; for a single-choice question, tapping B
                        // stores "B".
                        answers.value = answers.value + (q.question to chooseOption(q, chosen, option.label))
                    }
                    .padding(vertical = CuiTokens.Space.s1),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(CuiTokens.Space.s2),
            ) {
                // Checkboxes for multi-select questions and radio buttons otherwise; selected
                // options take the question colour.
                Icon(
                    imageVector = when {
                        q.multiSelect && selected -> Icons.Filled.CheckBox
                        q.multiSelect -> Icons.Filled.CheckBoxOutlineBlank
                        selected -> Icons.Filled.RadioButtonChecked
                        else -> Icons.Filled.RadioButtonUnchecked
                    },
                    contentDescription = null,
                    modifier = Modifier.size(CuiTokens.Icon.sm),
                    tint = if (selected) msgQuestion else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Column {
                    Text(text = option.label, style = MaterialTheme.typography.bodySmall)
                    option.description?.takeIf { it.isNotBlank() }?.let {
                        Text(
                            text = it,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

/** Labels held in an answer: several are joined by ", " when the question takes several. */
private fun chosenLabels(q: QuestionItem, answer: String?): List<String> = when {
    // A missing or empty answer means nothing is chosen.
    answer.isNullOrEmpty() -> emptyList()
    // Splits the answer on ", " and keeps matching option labels in option order; a label that
    // itself contains ", " is split apart and does not match.
    q.multiSelect -> q.options.map { it.label }.filter { it in answer.split(", ") }
    else -> listOf(answer)
}

/**
 * The answer after tapping [label]: a single choice takes it; several choices toggle it and keep
 * the options' order.
 */
internal fun chooseOption(q: QuestionItem, chosen: List<String>, label: String): String {
    // A single choice replaces any earlier answer, and tapping the chosen option again keeps it.
    if (!q.multiSelect) return label
    // Toggles the label: with options A, B, C and chosen [C], tapping A gives "A, C", in option
    // order rather than tap order. Removing the last choice gives "", which counts as unanswered.
    val next = if (label in chosen) chosen - label else chosen + label
    return q.options.map { it.label }.filter { it in next }.joinToString(", ")
}

/**
 * Questions that are not maps or have no string question are dropped, as are options without a
 * string label.
 */
internal fun parseQuestionItems(raw: Any?): List<QuestionItem> =
    (raw as? List<*>).orEmpty().mapNotNull { item ->
        val m = item as? Map<*, *> ?: return@mapNotNull null
        // The question text is required because it keys the answers map.
        val question = m["question"] as? String ?: return@mapNotNull null
        // A multiSelect value that is not a Boolean counts as false.
        QuestionItem(
            question = question,
            header = m["header"] as? String ?: "",
            options = (m["options"] as? List<*>).orEmpty().mapNotNull { o ->
                val om = o as? Map<*, *>
                // A null or non-map option makes om null, so it is dropped the same way as an
                // option without a label.
                val label = om?.get("label") as? String ?: return@mapNotNull null
                QuestionOption(label, om["description"] as? String)
            },
            multiSelect = m["multiSelect"] as? Boolean ?: false,
        )
    }
