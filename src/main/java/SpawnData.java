/**
 * Pairs a moment with a skill value, both starting at zero.
 */
class SpawnData {
	public int moment = 0;
   	public int skill = 0;

	public SpawnData () {
	}
}
