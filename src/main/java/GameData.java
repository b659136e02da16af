import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds the text tables unpacked from the bundled resources. Every field is filled in one fixed
 * order, and a later field stays null if reading stops early.
 */
public final class GameData {

    public GameData(GameView view) {
        try {
            // Fields are read in the exact order they were written; inserting, removing or
            // reordering a read shifts every section after it.
            this.in = new DataInputStream(getClass().getResourceAsStream("/1.txt"));
            // leading section is read but not kept
            this.dataString();
            this.npcLists = this.dataStrings();
            this.villageNames = this.dataStrings();
            this.itemTables = this.dataStrings();
            this.dialogTables = this.dataStrings();
            this.soundNames = this.dataString();
            this.imageNames = this.dataString();
            this.mapNames = this.dataString();
            this.mapFiles = this.dataString();
            this.npcNames = this.dataString();
            this.npcFiles = this.dataString();
            this.npcHeadImages = this.dataString();
            this.effectImages = this.dataString();
            this.heroHeadImages = this.dataString();
            this.magicImages = this.dataString();
            // These plain-text sections are single strings, not "$"-split lists, so they must stay
            // readUTF calls here.
            this.titleText = this.in.readUTF();
            this.menuItems = this.dataString();
            this.helpText = this.in.readUTF();
            this.aboutLines = this.dataString();
            this.startText = this.in.readUTF();
            this.endText = this.in.readUTF();
            this.hintLines = this.dataString();
            this.gameOverText = this.in.readUTF();
            this.skillNames = this.dataString();
            this.itemNames = this.dataString();
            this.questNames = this.dataString();
            this.questTexts = this.dataString();
            this.shopItems = this.dataString();
            this.tipTexts = this.dataString();
            this.storyTexts = this.dataString();
            // trailing sections are read but not kept
            this.in.readUTF();
            this.dataStrings();
            this.dataStrings();
            // The stream is replaced without closing the first one, and npcNameSubs comes only
            // from this second resource.
            this.in = new DataInputStream(getClass().getResourceAsStream("/verify.bin"));
            this.npcNameSubs = this.dataString();
        } catch (Exception e) {
            // Any failure, including a missing resource, is only printed, so the object can be
            // built with some fields left null.
            System.out.println(new StringBuffer("error").append(e).toString());
        }

    }

    /**
     * One section is a single UTF string whose entries are separated by "$".
     */
    private String[] dataString() throws IOException {
        return GameView.split(this.in.readUTF(), "$");
    }

    /**
     * Two-level section: "," separates the groups and "$" separates the entries inside each group,
     * so "a$b,c" gives {{a,b},{c}}.
     */
    private String[][] dataStrings() throws IOException {
        String[] parts = GameView.split(this.in.readUTF(), ",");
        String[][] result = new String[parts.length][];

        for(int i = 0; i < result.length; ++i) {
            result[i] = GameView.split(parts[i], "$");
        }

        return result;
    }

    public DataInputStream in;
    public static final byte[] seedBytes = new byte[]{21, 69, 55, 78, 60, 57, 62};
    public String[][] npcLists;
    public String[][] villageNames;
    public String[][] itemTables;
    public String[][] dialogTables;
    public String[] soundNames;
    public String[] imageNames;
    public String[] mapNames;
    public String[] mapFiles;
    public String[] npcNames;
    public String[] npcFiles;
    public String[] npcHeadImages;
    public String[] effectImages;
    public String[] heroHeadImages;
    public String[] magicImages;
    public String titleText;
    public String[] menuItems;
    public String helpText;
    public String[] aboutLines;
    public String startText;
    public String endText;
    public String[] hintLines;
    public String gameOverText;
    public String[] skillNames;
    public String[] itemNames;
    public String[] npcNameSubs;
    public String[] questNames;
    public String[] questTexts;
    public String[] shopItems;
    public String[] tipTexts;
    public String[] storyTexts;
}
