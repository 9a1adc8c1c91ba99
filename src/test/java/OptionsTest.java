/*
 * Opens options and toggles sound off with select, then checks the flag in saveData, the stopped
 * music, the label and the saved record. It next fakes the progress of two won tournaments and
 * opens item 1 of options: no leaves that progress alone, while yes returns the level, locks, team
 * picks and both saved records to their first state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

public class OptionsTest {

    @Test
    public void soundIsToggledAndSavedAndResetRelocksTheProgress() throws Exception {
        GameCanvas game = Phone.startToMenu();
        Phone.open(3);
        assertEquals(0x17, game.menu.current.code);
        Phone.waitFor("the sound label", () -> "Sound on".equals(game.menu.current.label));
        Phone.key(-5);
        assertEquals(0, game.saveData[0]);
        assertEquals(Sound.SOUND_STOPPED, game.music.getState());
        Phone.waitFor("the sound label", () -> "Sound off".equals(game.menu.current.label));
        Phone.key(-6);
        assertSame(game.menu.rootMenu.children.elementAt(3), game.menu.current);
        // The first byte of record 1 holds the sound flag, 0 once sound is off.
        assertEquals(0, Phone.record(1)[0]);

        // Progress as after two won tournaments, with the new characters picked.
        game.saveData[1] = 2;
        game.locked[2] = 0;
        game.locked[3] = 0;
        game.teams[0].players[0].character = 2;
        game.teams[0].players[1].character = 3;
        // Select reopens the options page from its main-menu item; open(1) then picks its second
        // entry.
        Phone.key(-5);
        Phone.open(1);
        assertEquals(0x7b, game.menu.current.parent.code);
        // No leaves it all as it was.
        Phone.key(-6);
        // After no, the cursor stays on that entry, code 0x7b, with the level unchanged.
        assertEquals(0x7b, game.menu.current.code);
        assertEquals(2, game.saveData[1]);
        Phone.key(-5);
        Phone.key(-7);
        // Yes sets the level to 0, locks characters 2 to 5 again and puts characters 0 and 1 back
        // in the team.
        assertEquals(0, game.saveData[1]);
        assertEquals("[0, 0, 1, 1, 1, 1]", java.util.Arrays.toString(game.locked));
        assertEquals(0, game.teams[0].players[0].character);
        assertEquals(1, game.teams[0].players[1].character);
        // Record 1 keeps sound off at index 0 and the picks 0 and 1 at indexes 3 and 4, and record
        // 2 mirrors the locked array.
        assertEquals("[0, 0, 0, 0, 1]", java.util.Arrays.toString(Phone.record(1)));
        assertEquals("[0, 0, 1, 1, 1, 1]", java.util.Arrays.toString(Phone.record(2)));
    }
}
