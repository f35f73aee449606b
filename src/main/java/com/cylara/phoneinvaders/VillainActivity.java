/*
 * Shows four villain scenarios, each a picture with a description, and lets the player redraw them
 * with a refresh button. setup inflates the layout, binds the four text and image slots, then
 * builds a fixed table of 80 scenarios in which each run of four consecutive entries belongs to
 * one creature. choosechar fills the slots at random without showing the same creature twice. It
 * does this through the inuse flag on the first entry of each group. When the screen finishes, it
 * sends the player back to the main menu.
 */
package com.cylara.phoneinvaders;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

public class VillainActivity extends StandardGameMenuActivity 
{
	/**
	 * Starts true, and while it is true a pause caused by finishing sends the player back to the
	 * main menu.
	 */
	private volatile boolean goingback = true;

	private Button btnrefresh = null;
	
	/**
	 * Created in setup; choosechar uses it to pick which still-free entry fills each slot.
	 */
	private Random rand = null;
	
	/**
	 * Parallel arrays: index j in both is one on-screen villain, and choosechar fills the two
	 * together.
	 */
	private TextView[] txtvillain = null;
	private ImageView[] imgvillain = null;
	
	/**
	 * One scenario: a drawable resource id and its description. inuse is only read and written on
	 * the first entry of each group of four, where it marks the whole creature as taken for the
	 * current draw.
	 */
	private class Villain
	{
		public boolean inuse = false;
		public int resid = -1;
		public String text = null;
		
		private Villain(int resid,String text)
		{
			this.resid = resid;
			this.text = text;
		}
	}
	
	/**
	 * setupchars fills it with 80 entries; it stays null until then, and choosechar treats that as
	 * nothing to show.
	 */
	private Villain[] villains = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	}

	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void setup()
    {
		// The layout has to be set before the findViewById calls below, which would otherwise
		// return null.
		setContentView(R.layout.activity_villain);
		
		rand = new Random();
		
        // mainview is not declared in this class, so it belongs to the superclass; here it is
        // pointed at the root frame layout.
        mainview = findViewById(R.id.frmlay_villain);
        // Exactly four slots, matching the j < 4 loop in choosechar; adding a slot means growing
        // both arrays and that loop together.
        txtvillain = new TextView[4];
        imgvillain = new ImageView[4];
        txtvillain[0] = findViewById(R.id.txtvillain0);
        imgvillain[0] = findViewById(R.id.imgvillain0);
        txtvillain[1] = findViewById(R.id.txtvillain1);
        imgvillain[1] = findViewById(R.id.imgvillain1);
        txtvillain[2] = findViewById(R.id.txtvillain2);
        imgvillain[2] = findViewById(R.id.imgvillain2);
        txtvillain[3] = findViewById(R.id.txtvillain3);
        imgvillain[3] = findViewById(R.id.imgvillain3);

        btnrefresh = findViewById(R.id.btnrefresh);
        btnrefresh.setOnClickListener(new View.OnClickListener()
        {
    		@Override
            public void onClick(View v)
            {
    			// A click is already on the UI thread, where runOnUiThread runs the Runnable at
    			// once, so each tap redraws all four slots.
    			runOnUiThread(new Runnable()
    			{
    				@Override
					public void run()
    				{
    					choosechar();
    				}
    			});
            }
        });
        
        // Builds the table and shows the first draw, so the screen is filled before any refresh.
        setupchars();
	}
	
	// Villains come in groups of four; the first entry of each group marks the whole group as used,
	// so each of the four slots shows a different villain type.
	private void choosechar()
	{
		// Guards against a draw before setupchars has built the table.
		if (villains == null) return;
		
		// i first counts the free entries and then counts down to the chosen one; c walks the
		// table and j is the slot being filled.
		int i = 0;
		int c = 0;
		
		int j = 0;
		// Clears the flag on every group head so each draw starts with all creatures free; each
		// head is cleared four times, once per member, with the same result.
		for (c=0; c<villains.length; c++)
		{
			villains[c - (c % 4)].inuse = false;
		}
		for (j=0; j<4; j++)
		{
			// Counts entries, not groups, whose creature is still free, so each free entry is
			// equally likely and every free creature gets the same four chances.
			for (c=0; c<villains.length; c++)
			{
				if (villains[c - (c % 4)].inuse == false) i++;
			}
			// i is zero only when every group is taken, which needs fewer than four groups in the
			// table; that slot then keeps what it showed before.
			if (i > 0)
			{
				// Turns the count into a 1-based rank among the free entries. For example, on the
				// first slot all 80 entries are free, so i is 1 to 80. If i is 6, the walk below
				// counts entries 0 to 5 down to zero and picks entry 5, a troll scenario. It then
				// marks entry 4, so the next slot sees 76 free entries and no trolls.
				i = rand.nextInt(i) + 1;
				for (c=0; c<villains.length; c++)
				{
					if (villains[c- (c % 4)].inuse == false)
					{
						i--;
						if (i == 0)
						{
							// The chosen entry supplies the text and the image, while the flag set
							// below sits on its group head at c - c % 4.
							txtvillain[j].setText(villains[c].text);
							imgvillain[j].setBackgroundResource(villains[c].resid);
							// invalidate and requestLayout make the slot redraw and re-measure,
							// since scenario texts differ in length.
							txtvillain[j].invalidate();
							txtvillain[j].requestLayout();
							imgvillain[j].invalidate();
							imgvillain[j].requestLayout();
							villains[c - (c % 4)].inuse = true;
							// Stops at the entry that brings the countdown to zero, so each slot
							// takes exactly one scenario.
							break;
						}
					}
				}
			}
			// Reset because the counting loop adds to i instead of assigning it; without this the
			// next slot would start from a stale count.
			i = 0;
		}
	}
	
	private void setupchars()
	{
		// Holds 20 creatures with four scenarios each. Every index must be filled and each
		// creature must take four consecutive indices starting at a multiple of four. choosechar
		// reads inuse through the group head and text and resid from any entry, so a null entry
		// would throw there.
		villains = new Villain[4 * 20];
		// The goblin group alternates two drawables across its four scenarios; the other groups
		// use one image for all four.
		villains[0] = new Villain(R.drawable.a00100goblin1,"The Goblin Warlord seeks to organise a host of goblins into a raiding party against the nearby human villages to steal an item of value.");
		villains[1] = new Villain(R.drawable.a00101goblin2,"The Goblin Warlord seeks to kidnap the local mayor to hold him for ransom.");
		villains[2] = new Villain(R.drawable.a00100goblin1,"The Goblin Warlord seeks to sew chaos into the nearby town by kidnapping all the small children and eating them.");
		villains[3] = new Villain(R.drawable.a00101goblin2,"The Goblin Warlord has found a magic item and seeks to use it - not knowing its full power - on the local town.");

		villains[4] = new Villain(R.drawable.a00102troll1,"The Troll is being used by local brigands to protect a narrow pass.");
		villains[5] = new Villain(R.drawable.a00102troll1,"The Troll is eating villagers at night.");
		villains[6] = new Villain(R.drawable.a00102troll1,"The Troll is harassing travellers who travel through the mountainous areas near the town.");
		villains[7] = new Villain(R.drawable.a00102troll1,"The Troll is protecting a bridge.");

		villains[8] = new Villain(R.drawable.a00103goblinshaman1,"The Goblin Shaman is sacrificing the local villagers goats and sheep in an attempt to summon a fiend.");
		villains[9] = new Villain(R.drawable.a00103goblinshaman1,"The Goblin Shaman is stealing books from the town library at night.");
		villains[10] = new Villain(R.drawable.a00103goblinshaman1,"The Goblin Shaman is preparing a potion to cause the mayor's daughter to fall in love with him.");
		villains[11] = new Villain(R.drawable.a00103goblinshaman1,"The Goblin Shaman is preparing a dark ritual to create more goblins.");

		villains[12] = new Villain(R.drawable.a00104giantspider1,"The Giant Spider is roaming the swamps at night feasting on nearby sheep.");
		villains[13] = new Villain(R.drawable.a00104giantspider1,"The Giant Spider is being kept as a pet by the local warlock.");
		villains[14] = new Villain(R.drawable.a00104giantspider1,"The Giant Spider is poisoning elderly peasants in the fields after dark.");
		villains[15] = new Villain(R.drawable.a00104giantspider1,"The Giant Spider is a foul beast who is looking for food in her caves.");

		villains[16] = new Villain(R.drawable.a00105spiderbeast1,"The Spider Beast is the scout in an army of spider beasts and is looking to spy on the human lands.");
		villains[17] = new Villain(R.drawable.a00105spiderbeast1,"The Spider Beast is worshipped by primitive humans who sacrifice their children to it.");
		villains[18] = new Villain(R.drawable.a00105spiderbeast1,"The Spider Beast is planning on raiding the local village from beneath the caves.");
		villains[19] = new Villain(R.drawable.a00105spiderbeast1,"The Spider Beast is leading a band of spider warriors through the caverns");

		villains[20] = new Villain(R.drawable.a00106spiderwizard1,"The Spider Warlock is looking to test a new poison.");
		villains[21] = new Villain(R.drawable.a00106spiderwizard1,"The Spider Warlock is poisoning the food supply of the local village.");
		villains[22] = new Villain(R.drawable.a00106spiderwizard1,"The Spider Warlock is preparing for a banquet with his queen - many victims will there be.");
		villains[23] = new Villain(R.drawable.a00106spiderwizard1,"The Spider Warlock is preparing a great ritual to shroud the town in darkness.");

		villains[24] = new Villain(R.drawable.a00107spiderqueen1,"The Spider Queen is poisoning officials in the town");
		villains[25] = new Villain(R.drawable.a00107spiderqueen1,"The Spider Queen is sending out spider cultists looking for a magic herb in a far off realm");
		villains[26] = new Villain(R.drawable.a00107spiderqueen1,"The Spider Queen is looking to ensnare a champion to be her slave");
		villains[27] = new Villain(R.drawable.a00107spiderqueen1,"The Spider Queen is looking for a companion to breed with and create more spider beasts before devouring her mate.");

		villains[28] = new Villain(R.drawable.a00108beastcentaur,"The Great Centaur is on a quest to find the remains of its ancestor buried beneath a thriving city");
		villains[29] = new Villain(R.drawable.a00108beastcentaur,"The Great Centaur stands before the portal denying all access to it except the chosen.");
		villains[30] = new Villain(R.drawable.a00108beastcentaur,"The Centaur guards the tomb of the ancient warlord and only the chosen may pass!");
		villains[31] = new Villain(R.drawable.a00108beastcentaur,"The Centaur seeks a worthy opponent in the arena.");

		villains[32] = new Villain(R.drawable.a00109beastwarrior,"The Beast Lord is searching for the adventurer who slew his family, leaving a wake of ruin in every town he visits.");
		villains[33] = new Villain(R.drawable.a00109beastwarrior,"The Beast Lord is offering his services as a sword for hire and is currently a sergeant in the King's Army.");
		villains[34] = new Villain(R.drawable.a00109beastwarrior,"The Beast Lord is acting as a mercenary captain in a monstrous army and is looking for recruits.");
		villains[35] = new Villain(R.drawable.a00109beastwarrior,"The Beast Lord is leading a host of pirates through the forest kidnapping any who come near and holding them to ransom.");

		villains[36] = new Villain(R.drawable.a00110minotaurshaman,"The Minotaur Shaman is gathering together a cult of human followers who worship it as a deity.");
		villains[37] = new Villain(R.drawable.a00110minotaurshaman,"The Minotaur Shaman has herded together all the beastman in the forest to prepare for an attack against the local village.");
		villains[38] = new Villain(R.drawable.a00110minotaurshaman,"The Minotaur Shaman has cursed the nearby town to be trapped in a deep fog all year around.");
		villains[39] = new Villain(R.drawable.a00110minotaurshaman,"The Minotaur Shaman has trapped the Prince in its maze and plans on holding him to ransom.");

		villains[40] = new Villain(R.drawable.a00111skeleton,"The Skeletal Lord has obtained a magical sword that gives it the conscious mind of a friendly living being.");
		villains[41] = new Villain(R.drawable.a00111skeleton,"The Skeletal Lord has found an item of power that it is bringing to its master and nothing will stop it from delivering it.");
		villains[42] = new Villain(R.drawable.a00111skeleton,"The Skeletal Lord has grown a personality and wishes to dialogue with the locals.");
		villains[43] = new Villain(R.drawable.a00111skeleton,"The Skeletal Lord seeks to captain an army of skeletons and is murdering town guard in an attempt to do so.");

		villains[44] = new Villain(R.drawable.a00112wraith,"The Wraith seeks to avenge its lover's death by hunting down all the family members of its murderers.");
		villains[45] = new Villain(R.drawable.a00112wraith,"The Wraith is the guardian of an ancient vampire's tomb and has a riddle to solve.");
		villains[46] = new Villain(R.drawable.a00112wraith,"The Wraith is the restless spirit of an ancient liche that is seeking to regain its power by absorbing the life force from the local villagers.");
		villains[47] = new Villain(R.drawable.a00112wraith,"The Wraith haunts the local temple and will not leave until its quest is completed.");
		
		villains[48] = new Villain(R.drawable.a00113necromancer,"The Necromancer is looking for a partner to keep as an undead servant and companion for the long years it plans to become a vampire for.");
		villains[49] = new Villain(R.drawable.a00113necromancer,"The Necromancer seeks to extend its life unnaturally and so is going to steal the great loremaster's prize sorcererous jewels.");
		villains[50] = new Villain(R.drawable.a00113necromancer,"The Necromancer is sending out cultists to bring back sacrificial victims for its next great spell.");
		villains[51] = new Villain(R.drawable.a00113necromancer,"The Necromancer is busily gathering bodies in its tower to attempt to raise an army of the undead.");
		
		villains[52] = new Villain(R.drawable.a00114liche,"The Ice Liche is experimenting on humans and elves to attempt to transform all beings into an immortal undead host.");
		villains[53] = new Villain(R.drawable.a00114liche,"The Ice Liche is seeking books and research materials for its quest for power and it has sent out cultists and undead beings across the land to bring it books in the quest for power.");
		villains[54] = new Villain(R.drawable.a00114liche,"The Ice Liche has gone mad but has plans to destroy the family line of the local mayor for crimes his ancestor committed against it.");
		villains[55] = new Villain(R.drawable.a00114liche,"The Ice Liche has slumbered for thousands of years but has recently awoken to find a new world, utterly different than the world it hid from thousands of years earlier.");

		villains[56] = new Villain(R.drawable.a00115slug,"The Monstrous Slug is the combination of different beasts all put together into a great frankensteinian monster, and it has lost its connection with its master.");
		villains[57] = new Villain(R.drawable.a00115slug,"The Monstrous Slug is a pan dimensional being of great power that seeks to bring more of its kind into this world to feast on the minds of the living.");
		villains[58] = new Villain(R.drawable.a00115slug,"The Monstrous Slug is the pet of the cultists and at night eats random villagers and vagrants.");
		villains[59] = new Villain(R.drawable.a00115slug,"The Monstrous Slug is guardian to a local warlord's treasure.");
		
		villains[60] = new Villain(R.drawable.a00116eye,"The Eye Terror has fallen in love with the local mayor's daughter and wishes to kidnap her.");
		villains[61] = new Villain(R.drawable.a00116eye,"The Eye Terror has been researching a new spell and wishes to unleash it upon the unsuspecting village as an experiment.");
		villains[62] = new Villain(R.drawable.a00116eye,"The Eye Terror has created a maze and placed a secret treasure inside and is hoping a brave adventurer will seek to test themselves with it.");
		villains[63] = new Villain(R.drawable.a00116eye,"The Eye Terror is interested in experimenting on local humans to find out how they think.");
		
		villains[64] = new Villain(R.drawable.a00118imp,"The Imp is seeking a small creature to sacrifice to bring through a larger host of imps like itself onto the normal plane.");
		villains[65] = new Villain(R.drawable.a00118imp,"The Imp is seeking a magical item for its master, a warlock who dabbles in infernal powers.");
		villains[66] = new Villain(R.drawable.a00118imp,"The Imp is causing mischief in the local village, stealing different things and attacking small children.");
		villains[67] = new Villain(R.drawable.a00118imp,"The Imp is looking for its master, trying to find out where its master has disappeared to.");
		
		villains[68] = new Villain(R.drawable.a00119fiend,"The Demon Knight is seeking a partner to create demon-spawn offspring to spread ruin across the land.");
		villains[69] = new Villain(R.drawable.a00119fiend,"The Demon Knight is seeking a challenger to defeat it in mortal combat to send it back to the abyss, however the penalty for failure is eternal damnation.");
		villains[70] = new Villain(R.drawable.a00119fiend,"The Demon Knight is the scout for a larger demon host that plans on coming through a series of gates that are about to open across different locations in the land.");
		villains[71] = new Villain(R.drawable.a00119fiend,"The Demon Knight is looking for its exiled sibling somewhere on the normal plane. It carves a path of destruction wherever it goes.");
		
		villains[72] = new Villain(R.drawable.a00120elementalfire,"The Fire Elemental Servant has gained consciousness and is looking for a way to integrate into the local culture without burning everything to the ground.");
		villains[73] = new Villain(R.drawable.a00120elementalfire,"The Fire Elemental Lord is the guardian of an ancient tomb, a long dead dragon cultist summoned this being to guard its treasure.");
		villains[74] = new Villain(R.drawable.a00120elementalfire,"The Fire Elemental Lord is the servant of a great magician but has broken free of its magical bonds and now is wreaking havoc on the surrounding villages.");
		villains[75] = new Villain(R.drawable.a00120elementalfire,"The Fire Elemental is lost on the normal plane and needs to find a way back home to the fire plane. It seeks an item to bring back to the fire plane.");
		
		villains[76] = new Villain(R.drawable.a00121dragon,"The Red Dragon sometimes takes humanoid form and infiltrates the local villages looking to cause mischief and organise hunting parties to gather more gold and jewels for itself.");
		villains[77] = new Villain(R.drawable.a00121dragon,"The Red Dragon seeks to expand its domain and burn out the local villages that have encroached too close during her slumber.");
		villains[78] = new Villain(R.drawable.a00121dragon,"The Red Dragon has plans to beget a series of heirs across the land.  He hopes to father a host of dragon spawn to spread the dragon cult further across the land.");
		villains[79] = new Villain(R.drawable.a00121dragon,"The Red Dragon has amassed a pile of gold and jewels and hidden them in the mountains where it slumbers for most of the time. She is planning a raid on the king's caravan which her spies tell her is carrying a valuable gem.");
		
		// Draws the first four villains now that the table exists.
		choosechar();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// isFinishing tells leaving the screen apart from a pause where the activity stays alive,
		// and only leaving should navigate.
		if (isFinishing() && goingback == true) onChangeActivity(0);
	}
	
	@Override
	public void onChangeActivity(int id)
    {
        // Id 0 starts MainMenuActivity and finishes this activity; the superclass handles every id
        // first.
        super.onChangeActivity(id);
        if (id == 0)
        {
            startActivity(new Intent(this, MainMenuActivity.class));
            finish();
        }
    }
	
	/**
	 * Maps a position and size given in 1280 by 720 design units onto the real screen, scaling x
	 * and width by screen width and y and height by screen height.
	 */
	private FrameLayout.LayoutParams setwidgetposition(int sx,int sy,int sw,int sh)
	{
		int actualWidth;
		int actualHeight;
		
		DisplayMetrics metrics = new DisplayMetrics();
		// getMetrics fills in the display's current width and height in pixels, which follow the
		// current orientation.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		actualWidth = metrics.widthPixels;
		actualHeight = metrics.heightPixels;
			
		// The FILL_PARENT sizes given here are replaced by the computed width and height below, so
		// only the top-start gravity remains from this call.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT,Gravity.TOP | Gravity.START);
		
		// Positions are given for a 1280x720 layout and scaled to the actual screen
		params.leftMargin = sx * actualWidth / 1280;
		// Multiplying before dividing keeps integer precision, and the result is truncated. On a
		// 1920 by 1080 screen, sy of 100 becomes 100 * 1080 / 720 = 150, and sx of 333 becomes 333
		// * 1920 / 1280 = 499.
		params.topMargin = sy * actualHeight / 720;
		params.width = sw * actualWidth / 1280;
		params.height = sh * actualHeight / 720;
		
		return params;
	}

}
