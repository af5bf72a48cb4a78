Aim the shooter with LEFT and RIGHT, or with 1, 3, 7 and 9, and throw the perl with FIRE. 
 Three or more perls of one colour that touch pop and score. Perls that no longer hang from the top fall off and score too. 
 A perl can bounce off the side walls: pops after bounces are worth more. Quick pops one after another raise the multiplier. 
 The next perl waits beside the shooter. 
 Special perls: 
 Rocks and shells do not pop with colours; break them with the pops and explosions next to them. 
 A bomb perl blows up the perls around it. 
 A switch perl changes its colour now and then. 
 A perl with dots shows a longer aim line for a few throws. 
 A pause perl stops the rows from coming for a while. 
 Frozen perls must be thawed by a pop beside them first. 
 In story mode each level has its own rule, told before it starts: clear the board, pop a number of perls, catch the fish, or last out the timer. Good results give gold, silver or bronze medals, and feats give trophies. 
 In arcade mode new rows keep coming. Every 50 popped perls bring a level up with more colours. The game ends when a perl goes past the last row. 
 Press the left or right soft key in play for the options: vibration, music, sounds, restart and leaving the game.