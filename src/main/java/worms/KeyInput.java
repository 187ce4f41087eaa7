/*
 * Translates device key codes into game keys 0 to 18, keeps a shared static flag for each key that
 * is held, and queues presses for later polling. keyDown and keyUp look the code up through
 * findMapping. When the canvas is not in landscape mode and gameState is not 1, they remap game
 * keys 2, 4, 6 and 8, then set or clear the held flag. keyDown also queues its first mapped key in
 * a small ring buffer, which pollEvent drains oldest first.
 */
package worms;

public final class KeyInput
{
	   // input event queue
	   private static int readIndex = 0, writeIndex = 0, eventQueue[] = new int[5];

	   // key press status
	   public static boolean pressed[] = new boolean[19];
	   

	   // key codes
	   public static final int keyCodes[] =
	   {
	      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#',
	      -20, -21, -1, -2, -3, -4, -6, -7, -5,
	      -32, -33, -11, -13, -14
	   };

	   /**
	    * Row x holds the game keys for keyCodes[x], so both arrays must keep the same length and
	    * order; several codes share a key, e.g. '#', -20 and -6 all give 12.
	    */
	   private static final int keyMappings[][] =
	   {
	      { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 7 }, { 8 }, { 9 }, { 10 }, { 12 }, { 12 },
	      { 13 }, {2},{8},{4},{6}, {12}, {13}, {5}, {14},{15},{16},{17},{ 18 }
	   };

	   /**
	    * Linear search that returns null for any code not listed in keyCodes.
	    */
	   private static int[] findMapping(int keyCode)
	   {
	      for (int x = 0; x < keyCodes.length; x++)
	      {
	         if (keyCode == keyCodes[x])
	            return keyMappings[x];
	      }
	      return null;
	   }

	   public static final void keyDown(int keyCode)
	   {
	      int mapping[] = findMapping(keyCode);

	      // -66 marks "no game key"
	      int javaKey = -66;
	      if (mapping != null)
	      {
	         for (int x = 0; x < mapping.length; x++)
	         {
	            int gameKey = mapping[x];
	            if (WormsCanvas.landscapeMode == false && WormsCanvas.gameState != 1)
	            {
	               // rotate directional keys for portrait orientation
	               switch (gameKey)
	               {
	                  case 2:
	                     gameKey = 6;
	                     break;
	                  case 4:
	                     gameKey = 2;
	                     break;
	                  case 6:
	                     gameKey = 8;
	                     break;
	                  case 8:
	                     gameKey = 4;
	                     break;
	               }
	            }

	            // Only the first mapped key, taken after remapping, becomes the queued event.
	            if (x == 0)
	            {
	               javaKey = gameKey;
	            }
	            pressed[gameKey] = true;
	         }
	      }
	      // An unmapped code still queues -66, the same value pollEvent returns for an empty
	      // queue.
	      enqueue(javaKey);
	   }

	   private static void enqueue(int value)
	   {
	      eventQueue[writeIndex++] = value;
	      if (writeIndex >= eventQueue.length)
	         writeIndex = 0;
	      // Equal indices mean empty, so the five slots hold at most four events: a fifth unpolled
	      // press wraps writeIndex to 0, meets readIndex 0 and pushes readIndex to 1, dropping the
	      // oldest.
	      if (writeIndex == readIndex)
	      {
	         // Drop oldest if we're full
	         readIndex++;
	         if (readIndex >= eventQueue.length)
	            readIndex = 0;
	      }
	   }

	   public static final void keyUp(int keyCode)
	   {
	      int mapping[] = findMapping(keyCode);
	      // Releases never queue an event.
	      if (mapping == null)
	         return;

	      for (int x = 0; x < mapping.length; x++)
	      {
	         int gameKey = mapping[x];
	         // This remapping matches keyDown's, so a release clears the flag the press set.
	         if (WormsCanvas.landscapeMode == false && WormsCanvas.gameState != 1)
	         {
	            // rotate directional keys for portrait orientation
	            switch (gameKey)
	            {
	               case 2:
	                  gameKey = 6;
	                  break;
	               case 4:
	                  gameKey = 2;
	                  break;
	               case 6:
	                  gameKey = 8;
	                  break;
	               case 8:
	                  gameKey = 4;
	                  break;
	            }
	         }

	         if (pressed[gameKey])
	            pressed[gameKey] = false;
	      }
	   }

	   public static final boolean isPressed(int gameKey)
	   {
	      return pressed[gameKey];
	   }

	   /**
	    * Poll event queue for game keys
	    */
	   public static final int pollEvent()
	   {
	      if (readIndex == writeIndex)
	         return -66;
	      int result = eventQueue[readIndex++];
	      if (readIndex >= eventQueue.length)
	         readIndex = 0;
	      return result;
	   }

	   public static final void releaseAll()
	   {
	      // Counts down from 18 to 0, clearing every held flag.
	      int x = pressed.length;
	      while (--x >= 0)
	         pressed[x] = false;
	   }

	   public static final void clearEvents()
	   {
	      // Empties the queue by catching readIndex up to writeIndex; the slots themselves are
	      // left unchanged.
	      readIndex = writeIndex;
	      releaseAll();
	   }
	}
