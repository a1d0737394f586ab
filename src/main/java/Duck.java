/**
 * Holds the same public position, direction, speed and collision fields as Croc, minus the
 * collision timer.
 */
class Duck {
    public float collisiondx = 0.0F;
    public float collisiondy = 0.0F;
    public float insidedx = 0.0F;
    public float insidedy = 0.0F;
    public float speedD = 0.0F;
    public float speedN = 0.0F;
    public float x = 0.0F;
    public float y = 0.0F;
    /**
     * Direction starts as (1, 0).
     */
    public float dx = 1.0F;
    public float dy = 0.0F;

    public int skill = DucksCanvas.SITINGDUCK;

    public Duck() {
    }
}
