/**
 * One city as the /0.city resource lists it. owner is a faction id or -1 for none, x and y are
 * screen positions, and neighbors holds the ids of the cities next to it.
 */
public final class UnitInfo {
  /**
   * id is 1-based, and the test driver finds city n at cities[n - 1].
   */
  public byte   id, owner, actionCount;
  public String name;
  /**
   * short holds x and y, which lie on a 176x208 screen.
   */
  public short  farming, commerce, x, y;
  public int    population, gold, grain;
  /**
   * These are city ids, not array indices, so subtract 1 to reach a city in cities.
   */
  public byte[] neighbors;

  public UnitInfo(byte id, String name, byte owner, short farming, short commerce, int population,
      int gold, int grain, byte actionCount, short x, short y, byte[] neighbors) {
    this.id = id;
    this.name = name;
    this.owner = owner;
    this.farming = farming;
    this.commerce = commerce;
    this.population = population;
    this.gold = gold;
    this.grain = grain;
    this.actionCount = actionCount;
    this.x = x;
    this.y = y;
    this.neighbors = neighbors;
  }
}
