Pop every bubble of the level before the time runs out.
4 and 6 walk left and right, 1 and 7 or 3 and 9 walk too. 5 shoots the harpoon straight up; one harpoon flies at a time.
A bubble hit by the harpoon splits into two smaller bubbles. The smallest bubbles vanish when hit. Small bubbles score more than big ones.
A popped bubble may drop a pick-up; walk into it to take it: an extra life, fifteen more seconds, slow bubbles (green bar) or a triple harpoon (blue bar). The bar at the bottom shows how long the power lasts.
Inner walls block your way. A wall opens once no bubble is left on the side it guards.
A bubble touching you, or the time bar running out, costs a life. You start with three lives.
When a level is cleared, the time left counts into points.
There are 24 levels. Every third level unlocks a picture for the gallery.
The left or right soft key pauses the game; from the pause menu, main menu saves the game for continue.
