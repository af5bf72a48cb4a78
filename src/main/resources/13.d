The board slides down towards you. Clear the board: pop every perl. 
 Don't let it reach the bottom.