/*
 * Runs the kanban screens of MainActivity through YaoAppRule, whose server the tests fill with
 * boards, tasks and workspaces before logging in. The tests find nodes by test tag and text, wait
 * for them with await, and change server data or send events while the app runs. A few checks read
 * the server directly, using the token the app stored, to confirm what the app saved. Tests run at
 * phone size unless a Config qualifier widens the screen.
 */
package com.talratra.android.feature.kanban

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import com.talratra.android.MainActivity
import com.talratra.android.data.local.ServerConfigStore
import com.talratra.android.testing.YaoAppRule
import com.talratra.android.testing.await
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The kanban jobs, from MainActivity against the stand-in (a phone unless a test says otherwise). */
@RunWith(RobolectricTestRunner::class)
class KanbanTest {
    /**
     * The rule provides the launched activity, the Compose test rule as compose, the server, login
     * and restart.
     */
    @get:Rule val app = YaoAppRule(MainActivity::class.java)
    private val ui get() = app.compose

    /**
     * The switcher trigger shows the current board's name, so this waits until the named board is
     * the open one.
     */
    private fun awaitBoard(name: String) = ui.await(hasTestTag("board_switcher_trigger") and hasText(name))
    private fun card(text: String) = hasTestTag("board_task_row") and hasText(text)

    /**
     * Opens the picker, waits for the row to exist before clicking, then waits until that board
     * has become current.
     */
    private fun switchTo(name: String) {
        ui.onNodeWithTag("board_switcher_trigger").performClick()
        ui.await(hasTestTag("board_picker_row") and hasText(name))
        ui.onNode(hasTestTag("board_picker_row") and hasText(name)).performClick()
        awaitBoard(name)
    }

    /**
     * A left swipe moves to the next column and a right swipe back to the previous one, as the
     * tests going from TO DO to IN PROGRESS show.
     */
    private fun swipe(left: Boolean) = ui.onNodeWithTag("board_pager").performTouchInput { if (left) swipeLeft() else swipeRight() }

    /** What the stand-in answers the signed-in app for this path. */
    private fun serverGet(path: String): String {
        // Reads the access token the app saved at login, so this request is made as the signed-in
        // user.
        val token = runBlocking { ServerConfigStore(ApplicationProvider.getApplicationContext()).accessToken.first() }
        val request = Request.Builder().url(app.server.openApiUrl() + path).header("Authorization", "Bearer $token").build()
        // use closes the response once its body has been read.
        return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
    }

    /** Opens a field of the new-task sheet and picks an option of its picker (composed last). */
    private fun pick(field: String, option: String) {
        ui.onNodeWithTag(field).performClick()
        ui.await(hasText(option))
        ui.onAllNodesWithText(option).onLast().performClick()
    }

    /**
     * Runs on the UI thread, because the back dispatcher has to be called there.
     */
    private fun back() = ui.runOnUiThread { ui.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun withNoBoardTheEmptyStateButtonLeadsToCreatingOne() {
        // No board is created first, so the empty state is shown; its button leads to the picker,
        // whose add row opens the create form.
        app.logIn()
        ui.await(hasText("No boards yet"))
        ui.onNodeWithTag("board_empty_create_btn").assert(hasText("Create board")).performClick()
        ui.onNodeWithTag("board_picker_add").performClick()
        ui.await(hasTestTag("board_create_name_input"))
    }

    @Test
    fun columnsPageOnAPhoneAndTheLastColumnViewedIsKeptPerBoard() {
        // Alpha is left on its second column and Beta moved back to its first, so each later
        // switch must open the column last shown for that board.
        app.server.createBoard("Alpha")
        app.server.createBoard("Beta")
        app.logIn()
        awaitBoard("Alpha")
        ui.await(hasText("TO DO"))
        swipe(left = true)
        ui.await(hasText("IN PROGRESS"))
        switchTo("Beta")
        ui.await(hasText("IN PROGRESS"))
        swipe(left = false)
        ui.await(hasText("TO DO"))
        switchTo("Alpha")
        ui.await(hasText("IN PROGRESS"))
        switchTo("Beta")
        ui.await(hasText("TO DO"))
    }

    @Test
    fun tasksCreatedUpdatedMovedAndDeletedOnTheServerShowWithoutReload() {
        val board = app.server.createBoard("Alpha")
        val columns = app.server.columnIds(board)
        app.logIn()
        ui.await(hasText("TO DO"))
        // Server changes reach the app only through its event socket, so the test waits until a
        // client is connected before changing anything.
        ui.waitUntil(10_000) { app.server.eventClients() > 0 }

        val id = app.server.createTask(columns[0], "Draft the plan")
        ui.await(card("Draft the plan"))
        // The card keeps its title and also shows the new summary and the status label.
        app.server.updateTask(id, "running", "Outline ready")
        ui.await(card("Outline ready") and hasText("Running"))
        // Moving the task to the second column takes it off the first column's page; a swipe shows
        // it again there.
        app.server.sendEvent("task.moved", mapOf("chat_id" to id, "column_id" to columns[1]))
        ui.await(card("Draft the plan"), present = false)
        swipe(left = true)
        ui.await(card("Draft the plan"))
        app.server.sendEvent("task.deleted", mapOf("chat_id" to id))
        ui.await(card("Draft the plan"), present = false)
    }

    @Test
    fun aSwitchedBoardOpensAndIsTheOneOpenedNextTime() {
        app.server.createBoard("Alpha")
        app.server.createBoard("Beta")
        app.logIn()
        awaitBoard("Alpha")
        switchTo("Beta")
        // After a restart the board switched to last is the one that opens.
        app.restart()
        awaitBoard("Beta")
    }

    @Test
    fun aNewBoardWithIconAndColourOpensAndIsInTheSwitcher() {
        app.server.createBoard("Alpha")
        app.logIn()
        awaitBoard("Alpha")
        ui.onNodeWithTag("board_switcher_trigger").performClick()
        ui.onNodeWithTag("board_picker_add").performClick()
        // The create button stays disabled until a name is typed.
        ui.onNodeWithTag("board_create_btn").assertIsNotEnabled()
        ui.onNodeWithTag("board_create_name_input").performTextInput("Launch")
        // The second icon and fifth colour of the grids are chosen; the server check at the end
        // expects these as the stored icon and colour.
        ui.onAllNodes(hasClickAction() and hasAnyAncestor(hasTestTag("board_create_icon_grid")))[1].performClick()
        ui.onAllNodes(hasClickAction() and hasAnyAncestor(hasTestTag("board_create_color_grid")))[4].performClick()
        ui.onNodeWithTag("board_create_btn").performClick()
        awaitBoard("Launch")
        ui.onNodeWithTag("board_switcher_trigger").performClick()
        // The new board is marked Current in the picker, and the earlier board is still listed.
        ui.await(hasTestTag("board_picker_row") and hasText("Launch") and hasText("Current"))
        ui.onNode(hasTestTag("board_picker_row") and hasText("Alpha")).assertExists()
        val boards = serverGet("agent/boards")
        assertTrue(boards, boards.contains("\"name\":\"Launch\",\"icon\":\"rocket_launch\",\"color\":\"#EF4444\""))
    }

    @Test
    fun aNewTaskOpensItsChatAndLandsInTheColumnShown() {
        val board = app.server.createBoard("Alpha")
        app.server.addWorkspace("Site")
        app.logIn()
        ui.await(hasText("TO DO"))
        // The add button is pressed on the second column, so the new task must land in IN
        // PROGRESS.
        swipe(left = true)
        ui.await(hasText("IN PROGRESS"))
        ui.onNodeWithTag("board_top_add_btn").performClick()
        pick("board_create_assistant_field", "Mirror")
        pick("board_create_model_field", "Echo model")
        pick("board_create_workspace_field", "Site")
        ui.onNodeWithTag("board_create_start_btn").performClick()

        // Starting the task opens its chat, where a message is sent before going back.
        ui.await(hasTestTag("chat_keyboard_btn"))
        ui.onNodeWithTag("chat_keyboard_btn").performClick()
        ui.onNodeWithTag("chat_input").performTextInput("plan the launch")
        ui.onNodeWithTag("chat_send_btn").performClick()
        // Waits until the server has no run in progress, so the task holds its final data when the
        // board is checked.
        assertTrue(app.server.awaitRunsIdle(10_000))
        back()
        ui.await(hasText("IN PROGRESS"))
        // The card shows the chosen assistant and workspace names.
        ui.await(card("Mirror") and hasText("Site"))
        assertTrue(serverGet("agent/boards/$board/tasks").contains("\"last_connector\":\"echo-1\""))
    }

    @Test
    fun aFailedNewBoardLeavesTheBoardOnScreenWithTheError() {
        app.server.createBoard("Alpha")
        app.logIn()
        ui.await(hasText("TO DO"))
        ui.onNodeWithTag("board_switcher_trigger").performClick()
        ui.onNodeWithTag("board_picker_add").performClick()
        ui.onNodeWithTag("board_create_name_input").performTextInput("Launch")
        // Closing the server after the form is filled makes the create request fail to connect.
        app.server.close()
        ui.onNodeWithTag("board_create_btn").performClick()
        ui.await(hasText("Failed to connect", substring = true))
        // The previous board's columns stay on screen next to the error.
        ui.onNodeWithText("TO DO").assertExists()
    }

    @Test
    fun tappingATaskOnAPhoneOpensItsChat() {
        val board = app.server.createBoard("Alpha")
        app.server.createTask(app.server.columnIds(board)[0], "Draft the plan")
        app.logIn()
        ui.await(card("Draft the plan"))
        ui.onNode(card("Draft the plan")).performClick()
        // On a phone a tap on a card replaces the board with the task's chat, which shows the task
        // title.
        ui.await(hasTestTag("chat_back_btn"))
        ui.await(hasText("Draft the plan"))
    }

    @Test
    @Config(qualifiers = "w900dp-h800dp")
    fun onAWideScreenTheColumnsStandInARowAndTheTaskDetailBesideThem() {
        val board = app.server.createBoard("Alpha")
        val id = app.server.createTask(app.server.columnIds(board)[0], "Draft the plan")
        // The task is given the status "running", which the detail pane shows once the card is
        // picked.
        app.server.updateTask(id, "running", null)
        app.logIn()
        ui.await(hasText("DONE"))
        ui.onNodeWithText("TO DO").assertExists()
        ui.onNodeWithText("Select a task").assertExists()

        ui.onNode(card("Draft the plan")).performClick()
        // Limits matches to the detail pane, since texts such as the status can also appear on the
        // card.
        val inDetail = hasAnyAncestor(hasTestTag("board_task_detail"))
        ui.await(hasText("running") and inDetail)
        ui.onNode(hasText("Config") and inDetail).performClick()
        ui.await(hasText("Run configuration"))
        ui.onNode(hasText("Log") and inDetail).performClick()
        ui.await(hasText("Loading logs…"))
        // The detail pane's Open chat button leads to the same chat screen a phone opens on tap.
        ui.onNode(hasContentDescription("Open chat")).performClick()
        ui.await(hasTestTag("chat_back_btn"))
    }
}
