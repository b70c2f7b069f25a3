import static org.junit.Assert.*;

import org.junit.Test;

/** ms-demoMode 1 without a URL: a buy item that explains itself, and a demo start with its notice. */
public class DemoTest {
    @Test
    public void demoMenuBuyTextAndDemoStart() throws Exception {
        Emulator.start("Mm", "ms-demoMode", "1");
        StartTest.toMainMenu();
        assertArrayEquals(new String[] {"购买完整版", "试玩版", "继续游戏", "声音设置", "游戏帮助", "关于", "退出游戏"},
                GameCanvas2.mainMenu.items);
        Menu buy = MainMenuTest.open(0);
        assertEquals(GameCanvas2.getText(225), MainMenuTest.shown(buy));
        MainMenuTest.back(GameCanvas2.mainMenu);
        MainMenuTest.open(1);
        Emulator.await("demo notice", () -> GameCanvas2.state == 30);
        Emulator.press(Emulator.FIRE);
        Emulator.await("play", () -> GameCanvas2.state == 100);
    }
}
