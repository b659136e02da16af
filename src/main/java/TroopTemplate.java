/**
 * A general's troop: its kind (20, 22 or 24) and its size. The kind sets the gold and grain that
 * 100 troops cost, the defense that multiplies each hundred in a fight, and the bonus that kind 20
 * has against kind 22 and kind 22 against kind 24.
 */
public final class TroopTemplate {
  public byte kind, goldCost, grainCost, defense, bonus;
  /**
   * Counted in single troops while the costs are per hundred, so a step of 100 troops costs
   * goldCost once.
   */
  public int  troops;

  public TroopTemplate(byte kind, int troops) {
    this.kind = kind;
    this.troops = troops;
    switch (kind) {
      case 20:
        goldCost = 10;
        grainCost = 20;
        defense = 9;
        bonus = 2;
        return;
      case 22:
        goldCost = 20;
        grainCost = 30;
        defense = 10;
        bonus = 3;
        return;
      // Kind 24 and any other kind land here; bonus stays 0, since kind 24 has a bonus over no
      // kind.
      default:
        goldCost = 15;
        grainCost = 25;
        defense = 8;
        return;
    }
  }
}
