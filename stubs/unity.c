/* Stand-in for the game engine's native library (libunity.so): MyApplication loads it; it holds nothing. */
