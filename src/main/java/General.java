/**
 * One general as the /0.gen resource lists him. faction is -1 while he serves nobody, cityId is
 * the 1-based city he stays in. A general who falls or is lost in battle serves nobody.
 */
public final class General {
  /**
   * faction -1 means serving nobody; cityId is 1-based, so the driver finds city n at cities[n -
   * 1].
   */
  public byte         id, faction, cityId, attack, defense;
  public String       name;
  /**
   * Training and battles change unit.troops in place.
   */
  public TroopTemplate unit;

  public General(byte id, String name, byte faction, byte cityId, byte attack, byte defense,
      TroopTemplate unit) {
    this.id = id;
    this.name = name;
    this.faction = faction;
    this.cityId = cityId;
    this.attack = attack;
    this.defense = defense;
    this.unit = unit;
  }
}
