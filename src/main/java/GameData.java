/*
 * Loads the game's text tables from two bundled resources, reading them in a fixed order through
 * the single DataInputStream held in the public field in. Each entry is one length-prefixed
 * modified-UTF string of the kind DataOutputStream.writeUTF writes. dataString turns one entry
 * into a flat list, and dataStrings turns one entry into a jagged table. Entries carry no tags, so
 * the order of reads in the constructor must match the resource layout exactly: adding, removing
 * or reordering a read shifts every later field.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class GameData {

    public GameData(GameView view) {
        try {
            this.in = new DataInputStream(getClass().getResourceAsStream("/1.txt"));
            // leading section is read but not kept
            this.dataString();
            this.factionTable = this.dataStrings();
            this.promptFarm = this.dataStrings();
            this.promptBuild = this.dataStrings();
            this.promptGuard = this.dataStrings();
            this.texts = this.dataString();
            this.battleTexts = this.dataString();
            this.tagLines = this.dataString();
            this.selectItems = this.dataString();
            this.cityItems = this.dataString();
            this.actionItems = this.dataString();
            this.infoLines = this.dataString();
            this.eraNames = this.dataString();
            this.gradeNames = this.dataString();
            this.strengthNames = this.dataString();
            // Values read with a bare readUTF are kept whole as single strings, unlike the
            // neighbouring list fields.
            this.promptRecruitSuffix = this.in.readUTF();
            this.menuItems = this.dataString();
            this.promptSupplySuffix = this.in.readUTF();
            this.promptRecruit = this.dataString();
            this.rankSuffix = this.in.readUTF();
            this.rewardName = this.in.readUTF();
            this.promptSupply = this.dataString();
            this.generalsLeftNote = this.in.readUTF();
            this.rankPrompt = this.dataString();
            this.rewardPrompt = this.dataString();
            this.capturePrompt = this.dataString();
            this.factionNames = this.dataString();
            this.effectMessages = this.dataString();
            this.captureMessages = this.dataString();
            this.mainMenu = this.dataString();
            // trailing sections are read but not kept
            this.in.readUTF();
            this.dataStrings();
            this.dataStrings();
            // helpTexts comes only from this second resource.
            this.in.close();
            // Because in is reassigned here, the finally block closes this second stream; the
            // first one was closed just above.
            this.in = new DataInputStream(getClass().getResourceAsStream("/verify.bin"));
            this.helpTexts = this.dataString();
        } catch (Exception e) {
            // A failure is only printed, so every field not yet reached stays null and callers
            // must cope with that.
            System.out.println(new StringBuffer("error").append(e).toString());
        } finally {
            try {
                this.in.close();
            } catch (Exception e) {
            }
        }

    }

    private String[] dataString() throws IOException {
        // Reads one entry and hands it to GameView.split with "$" as the separator, giving a flat
        // list.
        return GameView.split(this.in.readUTF(), "$");
    }

    private String[][] dataStrings() throws IOException {
        // Rows are separated by "," and the items within a row by "$", so the table has
        // parts.length rows and each row may have a different length.
        String[] parts = GameView.split(this.in.readUTF(), ",");
        String[][] result = new String[parts.length][];

        for(int i = 0; i < result.length; ++i) {
            result[i] = GameView.split(parts[i], "$");
        }

        return result;
    }

    public DataInputStream in;
    public static final byte[] seedBytes = new byte[]{21, 69, 55, 78, 60, 57, 62};
    public String[][] factionTable;
    public String[][] promptFarm;
    public String[][] promptBuild;
    public String[][] promptGuard;
    public String[] texts;
    public String[] battleTexts;
    public String[] tagLines;
    public String[] selectItems;
    public String[] cityItems;
    public String[] actionItems;
    public String[] infoLines;
    public String[] eraNames;
    public String[] gradeNames;
    public String[] strengthNames;
    public String promptRecruitSuffix;
    public String[] menuItems;
    public String promptSupplySuffix;
    public String[] promptRecruit;
    public String rankSuffix;
    public String rewardName;
    public String[] promptSupply;
    public String generalsLeftNote;
    public String[] rankPrompt;
    public String[] rewardPrompt;
    public String[] helpTexts;
    public String[] capturePrompt;
    public String[] factionNames;
    public String[] effectMessages;
    public String[] captureMessages;
    public String[] mainMenu;
}
