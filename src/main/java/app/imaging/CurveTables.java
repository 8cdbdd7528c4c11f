package app.imaging;

/**
 * Grey curves: a 256-entry curve for gamma g, value (i/255)^g, as 16-bit values (ColorMapper
 * divides by 256). rawTable holds rows of such curves as 8-bit values, row r for gamma 1.0 + r/10.
 */
public class CurveTables
{
    /**
     * Built once when the class is initialized.
     */
    public static CurveTables instance = new CurveTables();
    public int[] rawTable = new int[6 * 256];

    public CurveTables()
    {
        // Six rows cover gamma 1.0 to 1.5 in steps of 0.1; row r starts at index r * 256.
        for (int row = 0; row < 6; row++)
        {
            int[] curve = buildCurve(1.0f + row / 10.0f);
            for (int i = 0; i < 256; i++)
            {
                // Keeps the high byte: 65535 becomes 255, 32896 becomes 128.
                rawTable[row * 256 + i] = curve[i] >> 8;
            }
        }
    }

    public static int[] buildCurve(float g)
    {
        int[] curve = new int[256];
        for (int i = 0; i < 256; i++)
        {
            // 65535 / 255 = 257, so with g = 1.0 entry i is i * 257, e.g. 128 gives 32896.
            curve[i] = (int) Math.round(Math.pow(i / 255.0, g) * 65535.0);
        }
        return curve;
    }
}
