/**
 * Holds public position, energy, spawn timing fields and a visibility flag, with no behaviour of
 * its own.
 */
class Flower {
    public float x = 0.0F;
    public float y = 0.0F;
    public int energy = 10;
    public int spawnMinTime = 0;
    public int spawnMaxTime = 0;
    public int spawnTime = 0;
    public int spawnTimer = 0;
    public boolean visible = false;

    public int skill = DucksCanvas.FLOWERPOWER;

    public Flower() {
    }
}
