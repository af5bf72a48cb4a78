Floating stones: perls rest on stone platforms. Clear the board: pop every perl. 
 Stones fall when nothing holds them.