import static org.junit.Assert.*;

import org.junit.Test;

/** ms-upSell 1 puts the offer second in the main menu, ms-upSellFlash 1 flags it with gman.png. */
public class UpSellTest {
    @Test
    public void offerItemOpensItsText() throws Exception {
        Emulator.start("Mm", "ms-upSell", "1", "ms-upSellFlash", "1");
        StartTest.toMainMenu();
        assertArrayEquals(new String[] {"新游戏", "更多游戏", "继续游戏", "声音设置", "游戏帮助", "关于", "退出游戏"},
                GameCanvas2.mainMenu.items);
        assertNotNull(GameCanvas2.upSellImage);
        Menu offer = MainMenuTest.open(1);
        assertEquals(GameCanvas2.getText(223), MainMenuTest.shown(offer));
        MainMenuTest.back(GameCanvas2.mainMenu);
    }
}
