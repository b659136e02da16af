public final class TypeInfo {
  public byte  kind;
  public short cost;

  /**
   * kind keeps the id truncated to a byte. The move cost is 1, 2 or 4, and unlisted ids get 4.
   */
  public TypeInfo(int typeId) {
    kind = (byte) typeId;
    switch (typeId) {
      case 0:
      case 3:
      case 4:
      case 5:
      case 8:
      case 15:
        cost = 1;
        return;
      case 1:
      case 2:
      case 9:
      case 10:
      case 11:
      case 12:
        cost = 2;
        return;
      default:
        cost = 4;
        return;
    }
  }
}
