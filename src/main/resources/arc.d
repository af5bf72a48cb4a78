Arcade mode: new rows of perls come down on a timer. Pop groups of three or more to keep the board low. 
 Every 50 popped perls bring a level up with more colours. 
 The game ends when a perl goes past the last row.