/*
 * Contract for a game core's lifecycle, disposal and index-based scene switching.
 */
package unnamed;

public interface GameCore {
  void start();

  void dispose();

  void resume();
  
  void pause();

  Scene currentScene();

  void switchScene(int nextSceneIndex);
}
