/* Stand-in for the game's native engine libraries (libclient.so, libopenal.so): intentionally empty. */
