/*
 * Stand-in for the game's native engine, libgame.so, which is not rebuilt here. MainActivity only
 * loads the library; the build compiles this file for the machine it runs on.
 */
int game_stand_in;
