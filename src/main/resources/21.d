A shrimp brings new perls up from below. Clear the board: pop every perl. 
 Hit the shrimp for extra points.