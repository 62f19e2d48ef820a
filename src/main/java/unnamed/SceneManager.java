package unnamed;

public final class SceneManager implements GameCore{
	private ConfigLoader game=ConfigLoader.getInstance();
	private Scene currentScene;
	
	public void start() {
		game.setVolume(50);
		setScene(1);
		
		LevelConfig.applyLevelLayout();
	}

	public void pause() {
		if(currentScene!=null) currentScene.exit();
	}

	public void onResume() {
	}

	public void onDestroy() {
	}
	
	public Scene getCurrentScene() {
		return currentScene;
	}

	public void setScene(int sceneId){
		game.clearKeys();
		game.setInputEnabled(false);
		if(currentScene!=null){
			if(GameState.getInstance().inShop) game.resetSession();
			game.sceneActive=false;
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
			GameState.getInstance().enterMap();
			currentScene=GameState.getInstance().mapSession;
			break;
		case 5:
			currentScene =new BattleScreen();
			break;
		case 7:
			currentScene=new MenuCursor();
			break;
		default:
			break;
		}
		currentScene.enter();
	}
}
