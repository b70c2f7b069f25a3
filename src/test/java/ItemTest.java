import static org.junit.Assert.*;

import org.junit.Test;

/** Items: the shop sells for money and equips, pickups equip a better item or pay out a worse one. */
public class ItemTest {
    @Test
    public void shopSellsWhenMoneySufficesPickupsEquipOrPay() throws Exception {
        Camera w = Play.newGame();
        Play.finishScripts(w, 8000);
        // The merchant sells guns: touching him opens the shop.
        Play.placePlayer(w, 4, 17);
        Menu shop = GameCanvas2.currentMenu;
        assertEquals(10, GameCanvas2.state);
        assertArrayEquals(new String[] {GameCanvas2.getText(63), GameCanvas2.getText(64), GameCanvas2.getText(65)}, shop.items);
        GameCanvas2.frozen = false;
        Emulator.press(Emulator.FIRE);
        Emulator.await("too little money", () -> GameCanvas2.currentMenu.items[0].equals(GameCanvas2.getText(55)));
        assertEquals(-1, w.tierCodes[1][0]);
        assertEquals(0, w.money);
        Emulator.press(Emulator.FIRE);
        Emulator.await("back to the shop", () -> GameCanvas2.currentMenu == shop);
        w.addMoney(250);
        Emulator.press(Emulator.FIRE);
        Emulator.await("bought", () -> GameCanvas2.currentMenu.items[0].equals(GameCanvas2.getText(54)));
        assertEquals(50, w.money);
        assertEquals(0, w.tierCodes[1][0]);
        assertEquals("shot power", 8, w.getStat(1, 0));
        Emulator.press(Emulator.FIRE);
        Emulator.await("back to the shop", () -> GameCanvas2.currentMenu == shop);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.await("play", () -> GameCanvas2.state == 100);
        w = Play.hold();
        // The better sword in the chest is equipped and raises the melee power.
        Play.placePlayer(w, 24, 11);
        Play.run(w, 1200, 0);
        assertEquals(1, w.tierCodes[0][0]);
        assertEquals(15, w.getStat(0, 0));
        GameCanvas2.state = 100;
        // Armour raises the maximum health and the air jumps.
        w.equipItem(2, 2);
        assertEquals(180, w.getStat(2, 0));
        assertEquals(180, w.player.health);
        assertEquals(2, w.player.attributes[6]);
        assertEquals(2, w.getExtra(2, 0));
        // A worse sword, in the next level's chest, pays out instead.
        w.gameStage = 3;
        GameCanvas2.fadeMode = -1;
        w.update(40);
        Play.finishScripts(w, 8000);
        int money = w.money;
        Play.placePlayer(w, 46, 17);
        assertEquals(1, w.tierCodes[0][0]);
        assertEquals(money + w.amountTable[0][0], w.money);
    }
}
