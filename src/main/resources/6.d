Last out the timer: 90 seconds. New rows of perls come from the top, so keep the board low. 
 Bonus perls come along too.