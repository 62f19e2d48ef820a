/*
 * Owns the current Scene and switches between scenes by numeric id. start sets the volume to 50,
 * shows scene 1 and then applies the level layout. switchScene clears input, exits and releases
 * the old scene, then creates or fetches the new one and calls its enter.
 */
package unnamed;

public final class SceneManager implements GameCore{
	private InputHandler game=InputHandler.getInstance();
	private Scene currentScene;
	
	public void start() {
		game.setSoundVolume(50);
		switchScene(1);
		
		LevelConfig.applyLevelLayout();
	}

	public void pause() {
	}

	public void resume() {
	}

	public void dispose() {
	}
	
	public Scene currentScene() {
		return currentScene;
	}

	public void switchScene(int sceneId){
		game.clearInput();
		game.setInputLocked(false);
		if(currentScene!=null){
			if(GameState.getInstance().musicOn) game.stopSound();
			game.sceneReady=false;
			currentScene.exit();
			currentScene=null;
			System.gc();
		}
		switch(sceneId){
		case 1:
			currentScene=new SplashScreen();
			break;
		case 2:
			currentScene=new MainMenu();
			break;
		case 3:
			currentScene=new StoryScreen();
			break;
		case 4:
			// The map scene is not created here: enterMap prepares GameState.mapSession, which is
			// then reused.
			GameState.getInstance().enterMap();
			currentScene=GameState.getInstance().mapSession;
			break;
		case 5:
			currentScene =new BattleScreen();
			break;
		case 7:
			currentScene=new LoadingScreen();
			break;
		default:
			break;
		}
		currentScene.enter();
	}
}
