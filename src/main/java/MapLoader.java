/*
 * Reads a stage's cell grid from a resource named by the stage id plus ".sta"; for example, stage
 * 3 opens "3.sta". The constructor opens the stream, readCells parses the header and the cells
 * from the stream's current position, and close releases it.
 */
import java.io.DataInputStream;

public final class MapLoader {

    public MapLoader(int stageId) {
        this.width = 0;
        this.height = 0;
        this.stageId = stageId;
        this.stream = new DataInputStream(getClass().getResourceAsStream((new StringBuffer(String.valueOf(this.stageId))).append(".sta").toString()));
    }

    public final TypeInfo[][] readCells() {
        TypeInfo[][] cells = null;

        try {
            // The header holds width and height as one byte each, followed by two bytes that are
            // skipped.
            this.width = this.stream.readByte();
            this.height = this.stream.readByte();
            this.stream.readByte();
            this.stream.readByte();
            // The array is indexed [y][x].
            cells = new TypeInfo[this.height][this.width];

            for(int y = 0; y < this.height; ++y) {
                for(int x = 0; x < this.width; ++x) {
                    // Each following byte becomes one TypeInfo, filled row by row.
                    cells[y][x] = new TypeInfo(this.stream.readByte());
                }
            }
        } catch (Exception e) {
            // On error this returns null if the failure came before allocation, or a partly filled
            // grid otherwise.
            System.out.println(new StringBuffer("[Map.java]error:").append(e).toString());
        }

        return cells;
    }

    public final void close() {
        try {
            if (this.stream == null) {
                return;
            }

            this.stream.close();
        } catch (Exception e) {
            ;
        }

    }

    private int stageId;
    private DataInputStream stream;
    public int width;
    public int height;
}
