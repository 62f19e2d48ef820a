/*
 * Payment callback: logs the outcome, copies the paid flag into GameState.hasTreasure, then always
 * clears GameState.rmsReady.
 */
package unnamed;

public class PaymentHandler
  implements OnToggleListener
{
  private GameState gameData = GameState.getInstance();

  public void onToggle(boolean paid)
  {
    if (paid) {
      System.out.println("callback-----支付成功");
      this.gameData.hasTreasure = true;
    } else {
      System.out.println("callback-----未完成支付");
      this.gameData.hasTreasure = false;
    }
    GameState.getInstance().rmsReady = false;
  }
}
