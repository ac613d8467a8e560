import javax.microedition.lcdui.Canvas;

/**
 * Screen handlers of paint() that no piece holds: each is written by the issue of its job; until then it
 * does nothing, so that the rest of the class compiles.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // State 0
    private static void drawOptionsMenu() {
    }

    // State 1
    private static void drawConfirmMenu() {
    }

    // State 2
    private static void drawPauseMenu() {
    }

    // State 3
    private static void drawIntroFade() {
    }

    // State 4
    private static void drawBootScreen() {
    }

    // State 5
    private static void drawModeMenu() {
    }

    // State 6
    private static void drawTeamSelect() {
    }

    // State 7
    private static void runLoadingSteps() {
    }

    // State 9
    private static void drawSubMenu() {
    }

    // State 27
    private static void drawViewModeMenu() {
    }

    // State 28
    private static void setupMatch() {
    }

    // State 28
    private static void drawResultMenu() {
    }

    // State 46
    private static void drawBoardData() {
    }

    // State 47
    private static void showStartScreen() {
    }

    // State 47
    private static void drawStartScreen() {
    }

    // State 48
    private static void showSettingsMenu() {
    }

    // State 48
    private static void drawSettingsMenu() {
    }

    // State 49
    private static void handleExitChoice() {
    }

    // State 49
    private static void drawExitChoice() {
    }

    // State 50
    private static void resetListSelection() {
    }

    // State 50
    private static void drawResultScreen2() {
    }

    // State 52
    private static void showGameMenu() {
    }

    // State 52
    private static void drawScoreScreen() {
    }

    // State 53
    private static void startNewGame() {
    }

    // State 53
    private static void drawLoadingScreen() {
    }

    // State 54
    private static void resetAndReturn() {
    }

    // State 54
    private static void drawReturnScreen() {
    }

    // State 55
    private static void showLevelMenu() {
    }

    // State 55
    private static void drawPauseScreen() {
    }

    // State 57
    private static void drawTimedMessage2() {
    }

    // State 58
    private static void showTutorialStart() {
    }

    // State 58
    private static void drawAboutScreen() {
    }

    // State 59
    private static void showOptionsStart() {
    }

    // State 59
    private static void drawOptionsStart() {
    }

    // State 60
    private static void resetGameState() {
    }

    // State 60
    private static void drawErrorScreen() {
    }

    // State 61
    private static void resumeSaved() {
    }

    // State 61
    private static void drawCreditsScreen() {
    }

    // State 64
    private static void drawExitScreen() {
    }

    // State 67
    private static void enterEditScreen() {
    }

    // State 67
    private static void drawEditScreen() {
    }

    // State 68
    private static void enterGameScreen() {
    }

    // State 68
    private static void drawPlayerChoice() {
    }

    // State 69
    private static void enterReplayScreen() {
    }

    // State 70
    private static void enterSlotNameScreen() {
    }

    // State 76
    private static void drawMenuReset() {
    }
}
