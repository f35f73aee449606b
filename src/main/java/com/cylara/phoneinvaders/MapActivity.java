/*
 * Shows a generated or loaded world map with an overlay of location icons and labels, and lets the
 * player read and edit a location's description and save the map under a file prefix. setup()
 * builds a table of location templates from a stored preference string or a built-in default,
 * passes it with the optional map file name from the launching Intent to a new Map, then starts a
 * Handler tick that polls Map's static generating flag every 100 ms. When generation ends, the map
 * bitmap is shown and addlocationviews() places a label for every location and a clickable icon
 * for locations other than mountains and forests, scaled from a 1280x720 design space to the real
 * screen. The back key closes the description panel, or else opens the save panel, or else leaves;
 * when the activity finishes, onPause releases the map and returns to the main menu.
 */
package com.cylara.phoneinvaders;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Extends StandardGameMenuActivity, whose mainview field and onChangeActivity(int) hook this class
 * sets and overrides. The view fields below are null until setup() assigns them.
 */
public class MapActivity extends StandardGameMenuActivity
{
	/**
	 * Checked together with isFinishing() in onPause before the map is released and the main menu
	 * is started. It starts true, and being volatile, a write from any thread is visible to the UI
	 * thread.
	 */
	private volatile boolean goingback = true;

	/**
	 * True while the save panel is showing. onBackPressed uses it to decide whether a back press
	 * opens the panel or lets the activity close, and the save thread clears it after writing.
	 */
	private boolean saving = false;

	/**
	 * Save panel, the text field holding the file prefix, and the button that starts the write.
	 */
	private FrameLayout frmsave = null;
	private Button btnsave = null;
	private EditText txtsave = null;

	/**
	 * File name from the Intent extra. An empty string means none was given; otherwise it is
	 * passed to Map and prefilled into the save field.
	 */
	private String mapfile = "";
	
	/**
	 * The map being shown. It is set in setup(), read by the tick loop and the click handlers, and
	 * released and set to null in onPause when the activity finishes.
	 */
	private Map world = null;
	
	/**
	 * Drives the progress polling loop. It re-posts UPDATETICK messages to itself until the map is
	 * ready.
	 */
	private Handler gamehandler = null;

	/**
	 * Set once, on the first tick after Map.generating turns false. This way the bitmap and
	 * overlay are installed a single time, and the tick loop stops rescheduling itself.
	 */
	private boolean ready = false;

	/**
	 * Map image, the overlay frame that receives the location views, and the progress text shown
	 * during generation.
	 */
	private ImageView imgmap = null;
	private FrameLayout frmoverlay = null;
	private TextView txtprogress = null;

	/**
	 * Description panel. txtdesc also carries the selected location's id in its view id between
	 * the icon click and the OK button.
	 */
	private FrameLayout frmdesc = null;
	private EditText txtdesc = null;
	private Button btndesc = null;
	/**
	 * True while the description panel is open, so the back key closes that panel instead of
	 * opening the save panel.
	 */
	private boolean descing = false;

	/**
	 * Icon and label views created by addlocationviews() and held for the life of the activity.
	 */
	private ImageView[] imglocations = null;
	private TextView[] txtlocations = null;
	/**
	 * Set by the first pass of addlocationviews(). locationcount and txtcount count every occupied
	 * grid cell; imgcount counts only cells whose category is neither "mountains" nor "forest".
	 */
	private int locationcount = 0;
	private int imgcount = 0;
	private int txtcount = 0;
	
	/**
	 * Message code for the polling tick; the handler acts only on this value.
	 */
	private static final int UPDATETICK = 1;
	
	/**
	 * Parsed template entries passed to the Map constructor. Name entries come first, followed by
	 * description entries with isdescription set.
	 */
	private Location[] locationtemplate = null;

	/**
	 * Only defers to the base class; the layout is inflated and wired in setup(), not here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	}

	/**
	 * Builds locationtemplate from the preference string. The string has two sections split by
	 * '#': names first, then descriptions. Each section is a list of entries split by ':', and
	 * each entry has three fields split by ';': category, name or description text, and a score.
	 * For example, "dungeon;Dire Lair;4" becomes a Location with category dungeon, name Dire Lair
	 * and score 4.
	 */
	private void setuplocationtemplates()
	{
		// An empty stored value selects the built-in default below.
		String data = getprefs("com.cylara.phoneinvaders.data","");
		
		// The default keeps the same layout. The name section ends just before '#', and the
		// description section ends with an extra ":EOD" entry that the description loop leaves
		// out.
		if (data.equals(""))
		{
			// Fall back to the default data string
			data = "city;Kelville;0:city;Doveport;0:city;Stoneheart;0:city;Strathon;0:city;Redbern;0:city;Garmsby;0:city;Heathtown;0:city;Blackheath;0:city;Swanstone;0:city;Argill;0:city;Leithdown;0:city;Stonningberg;0:city;Jarlstorn;0:city;Magrath;0:city;Strolgar;0:city;Holm;0:city;Stoltzenbergen;0:city;Konigstown;0:city;Erasthon;0:city;Hrolg;0:city;Worglum;0:city;Sandberg;0:city;Newtown;0:dungeon;Dire Lair;4:dungeon;Evil Guardian;4:dungeon;Soul Keep;4:dungeon;Dark Temple;4:dungeon;Foul Cavern;4:dungeon;Hell's Hollow;3:dungeon;Lonely Keep;3:dungeon;Night Portal;3:dungeon;Dark Under Palace;3:dungeon;Infernal Catacombs;3:dungeon;Gloomy Pits;3:dungeon;Demon Halls;2:dungeon;Gargoyle's City;2:dungeon;Death Dungeon;2:dungeon;Hell Cave;2:dungeon;Demon Pit;2:dungeon;Fell Dungeon;2:dungeon;Shadow Tower;2:dungeon;Ancient City;1:dungeon;Ghastly Tunnels;1:dungeon;Cave of Rot;1:dungeon;Cave Lair;1:dungeon;Dark Dungeon;1:dungeon;Evil Lair;1:dungeon;Underground Lair;1:dungeon;A Ruined Keep;0:dungeon;Abandoned Tower;0:dungeon;Forgotten Hollow;0:dungeon;Catacombs;0:dungeon;Dank Cellar;0:dungeon;A Dark Cave;0:forest;Fair Trees;0:forest;One Tree;0:forest;Tree of Life;0:forest;The Ancient Tree;0:forest;Light Woods;0:forest;Fair Grove;0:forest;Flower Grove;0:forest;Gloomy Woods;0:forest;Leech Wood;0:forest;Snake Forest;0:forest;Lichen Wood;0:forest;Darkwood;0:keep;Death Tower;2:keep;Doom's Fortress;2:keep;Horn of Night;2:keep;Night Keep;2:keep;Black Heart;2:keep;Blackwatch;2:keep;Devil's Fort;2:keep;Mahala Palace;1:keep;Lord Stein's Keep;1:keep;Vithnal Palace;1:keep;Rogar's Fort;1:keep;Towerkeep;1:keep;Tower of Sorcery;1:keep;Heartglow Tower;1:keep;Tavern Keep;1:keep;Old Hrolgar;0:keep;Dolgoth Ruins;0:keep;Barren Heights;0:keep;Ancient Ruins;0:keep;Forgotten City;0:keep;Lost Ruins;0:keep;The Mausoleum;0:keep;The Underkeep;0:keep;Shadowkeep;0:keep;Halls of the Ancients;0:mountain;The Spine;0:mountains;Steeprock Mountain;0:mountains;The Little Hills;0:mountains;The Great Range;0:mountains;Knife's Edge Range;0:mountains;Bone Shard Mountains;0:mountains;Jagged Craghorns;0:mountains;Dragon's Teeth;0:mountains;The Cathedral Ranges;0:mountains;Broken Rock Range;0:village;Stony Creek;0:village;Badger's Creek;0:village;Snake Gully;0:village;Frosty Gully;0:village;Stony Point;0:village;Pebble Town;0:village;Waterford;0:village;Swamp Gully;0:village;Shady Grove;0:village;Barrel Bottom;0:village;Leafy Hollow;0:village;Heartvale;0:village;Shady Tree;0:village;Spider Hollow;0:village;Boggy Creek;0:village;Winterdown;0:village;Spring Valley;0:village;Sunnyvale;0:village;Smokey Valley;0:village;Ferny Creek;0:village;Hillside;0:village;Sandy Valley;0#" +
				"city;The city of clerics. Home to the great temple. All manner of religious organisations meet here. Some of them are known for their generosity to pilgrims, others for their human sacrifice, illegal but rumours abound about the Snake Tribe Shamans.;0:" +
				"city;The jewel of the dragon's eye as this town is called. Home to the most expensive diamond mine in the entire empire. Recently though the diamonds have been discolouring. Something is amiss with the mine.;0:" +
				"city;The city was built over the ruins of an ancient civilisation. Sometimes strange objects are dug up from the local mine site and every now and then unusual remains are found as well. ;0:" +
				"city;The great library here is renowned the world over. In it there are books from an ancient time - as well as modern of course. There are secrets to be found in the books here that have long been forgotten. Maps to ancient treasure, stories and legends of great heroes - and terrible villains.;0:" +
				"city;This city is built upon the foundations of a much older city. It was rebuilt over the top of the previous settlements. Vagrants and the homeless still live in the undercity as it is called, the remnants of the original city, while the more affluent citizens enjoy life in the wealthy quarter. There are rumours of strange goings on in the undercity of late.;0:" +
				"city;Cities are dirty at the best of times, but this series of settlements, if it can be called a city, is one of the worst. Known for its outbreaks of botulism and food poisoning it is a haven for the worst types of people. The nearby marsh has fouled the water supply. ;0:" +
				"city;Home to the great colossal statue and monument to heroes of old - the 'Pillar of Earth'. Recently the statue has been vandalised and the local militia are looking for someone to make as a scapegoat.;0:" +
				"city;The plague has felled this once great city. Gatherings of necromancers and other foul sorcerers have taken place at night with all the additional dead bodies in and around the city. It is almost as if they brought it on themselves?;0:" +
				"city;Local city council elections are taking place and there is much intrigue as to what has happened to the current mayor. She suddenly fell ill during a campaign speech and has hidden herself from the public.;0:" +
				"city;The city of paupers. Home to the largest gathering of paupers, vagabonds, vagrants and homeless. Over half the population has leprosy or worse. ;0:" +
				"city;The capital of entertainment in the kingdom. With gladiatorial combat taking place before tens of thousands each weekend this city is the absolute centre of entertainment in the kingdom. The current champion is ageing and the up and coming contender is arrogant. Ticket sales are going through the roof. But will the local crime gangs have a hand in the outcome?;0:" +
				"city;The city in the clouds or so it is spoken of. A thick fog descends over this city each and every night and has done for the last few weeks. But this fog is no natural fog, some say the local sorcerers have been trying to control the weather. Many have taken ill as a result of the fog.;0:" +
				"city;A bustling and thriving town. A port of call for merchants from all over the kingdom. But where there are merchants there are also guilds of thieves. Rival guilds have set up here and there is often blood in the streets as the local constabulary cannot keep up with the crime rates.;0:" +
				"dungeon;A cacophony of noise can be heard in this dungeon upon entering it. Drowning out all other noise the terrifying musical screams of thousands rises above all other noise. Somewhere in here is the death organ, a musical instrument that is cursed and threatens to curse those who hear it.;4:" +
				"dungeon;A vague uneasiness hangs over this dungeon. It is somewhat out of place. Every angle, every line in its shape and form is somewhat unnatural. It is a most unusual and uncomfortable place to walk. Something unnerving makes its home here and threatens the very order of the universe.;4:" +
				"dungeon;Within the chambers of this dungeon is a creature of enormous size and strength. Trapped, for now, by the wards that keep it within the domain of the dungeon. But those wards are weakening.;4:" +
				"dungeon;Where once was a domain of light now there is only darkness. The chamber that was once the throne room of the emperor of light has become transformed into a hideous place where dark deeds are performed.;4:" +
				"dungeon;The golems stand watch over the entrance to this dungeon. They have not moved for a very long time, but what are they protecting. Some wizard's lair? Some ancient alchemist? Some devilish fiend's arcane work?;4:" +
				"dungeon;The great sorcerer lives within these walls. The ever shifting illusory planes of existence form a protection against unwary intruders. Those who enter are often lost in the maze of illusions never to be found again or to see daylight.;4:" +
				"dungeon;Demonic hosts and succubi bathe in this fountain of darkness. Blood fills the chambers and sticks to the floor. Only the most evil of creatures lives here and tortures their innocent victims.;4:" +
				"dungeon;The dragon and his treasure rest within this dungeon. A rich array of gems and jewels dot the landscape as far as can be seen in this dark place. As the dragon breathes, licks of flame illuminate the chamber.;4:" +
				"dungeon;The lich warlock rests in this dungeon. Surrounded by other ancient undead generals he plots and schemes his revenge. The dungeon itself is plain and non descript. A layer of dust hangs over everything. There has been very little movement of air through this place for centuries. A brief flicker of time for the lich.;4:" +
				"dungeon;Within the halls of the mountain king rest ancient weapons, armour and equipment. Some of it magical. Some of it mundane. All of it cursed.;4:" +
				"dungeon;Within this garden there is a secret door. A door leading to a most unusual dungeon. Extra planar beings rest within this dungeon, seeking to rest from their extra planar activities that they perform in other realms. A most unusual dungeon full of strange creatures and illusory aspects.;3:" +
				"dungeon;Behind the facade of a standard goblinoid fort lies the real monster. A necromantic beast of power that uses this fort as a laboratory to perform its hideous experiments on both the living and the dead.;3:" +
				"dungeon;Wizards and Sorcerers once visited this place, long ago. It is a place of power. A natural eddy for the currents of magic in the universe. Now it is a host to dark powers. ;3:" +
				"dungeon;Lurking beneath the swamp in the grotty, dingy dungeon that lies in ruins here is a beast. A terrible beast that has been terrorising the local population recently.;3:" +
				"dungeon;Within the walls of the catacombs are the remains of many innocent victims. Slain by the murderous tyrant who once ruled the empire from this ruin in its glory days. Somewhere within these walls is a most precious item, protected by the spirits of those who died here.;3:" +
				"dungeon;Beneath the Earth in a crack in the ground are stairs. Stairs descending to a chamber. A chamber that leads to a door, a heavy stone door. Only the appropriate magic word will open the door, and beyond that who can tell what lies for no man or woman has ever entered it.;3:" +
				"dungeon;The coven of the ancient Spider and golden Sun meet here to discuss their plans and plot the ruination of the world. ;3:" +
				"dungeon;The dungeon contains a torture chamber. Not atypical for dungeons, but this one has been taken over by monstrous denizens. It is now used to store all manner of dark treasures and as a place where unspeakable things take place. A river runs through the underground chambers, a river mixed with the blood of adventurers who attempted to explore it.;2:" +
				"dungeon;The ruined dungeon is crumbling into dust. Likewise the ancient horrors that dwell here are old beyond imagination. Resting upon the shelving are ancient pieces of pottery and crumbly books. ;2:" +
				"dungeon;Atop a cliff is a door cut into the Earth itself. A trapdoor with many stairs leading down into the walls of the cliff. There is no light here, and only fungus grows on the walls. The noise of something terrifying emanates from the bottom of the stairs. And a sense of heat arises as well.;2:" +
				"dungeon;The sewers lead to a chamber. The chamber is deep within the bowels of the Earth. Black blood of the Earth flows through this chamber. And the horrors, the unspeakable horrors that fill the chamber are too hideous to describe.;2:" +
				"dungeon;An ancient warlord's burial chamber houses the spirits of departed warriors and the ancient warlord himself. He was reanimated to guard something, something dark and terrible.;2:" +
				"dungeon;The cave contains a library of magic potions. Protected by wards and traps, and who knows what else.;2:" +
				"dungeon;The crypt contains the coffin of a vampire. A vampire with a hunger and thirst for human blood. Ghosts and ghouls patrol the corridors of the crypt. Ancient tomes and other artworks and literature can be found hanging and on shelves.;2:" +
				"dungeon;This dungeon contains the remains of many adventurers. It is believed that trolls or their ken live in this area and may have made their home in this place. That and the terrible fungal spores are likely to have killed the adventurers that ventured in this place.;2:" +
				"dungeon;In the depths of the dungeon is a cavern containing much riches and gems. But it is protected by layers of draconian like creatures. Wyverns, wyrms and more populate this cavernous dungeon.;2:" +
				"dungeon;The goblin king's den is surrounded by trophies. There are believed to be many prisoners waiting their doom on the goblinoid dinner table.;2:" +
				"dungeon;The lair of the necromancer is full of laboratories and protected by deadly traps. Experiments and cadavers are all over the place. Some of them seem to still be stirring. ;2:" +
				"dungeon;The lair of the spider king, or so he calls himself. Poisonous spiders and other arachnid like creatures dwell here. ;1:" +
				"dungeon;Ancient tomes speak of this dungeon. They tell of its terrible secret that lies hidden beneath the traps and beyond the guardians that stand in your way. The secret - is it a treasure, is it a mystical energy field or is it some piece of knowledge, none know because none have returned.;1:" +
				"dungeon;A hollow in the cliffs actually reveals a deep passage that goes much further into the mountains. What treasures reside within who knows? It looks like this was once the resting place of a dragon!;1:" +
				"dungeon;Connected to the cities by their sewerage channels is this dungeon, hidden beneath a lake - the realm of the dreaded fish people. ;1:" +
				"dungeon;Deep within the catacombs stirs an evil, awakened by a dark ritual in the chambers above.;1:" +
				"dungeon;Within the forest edge lies a hidden door in one of the trees. Stairs travel down below the Earth from it into a large laboratory where hideous experiments are performed on the unsuspecting.;1:" +
				"dungeon;With hot lava flows from the underground volcanoes spewing sulfur from the cracks in the Earth only the most resilient of monsters can make its home in this location. ;1:" +
				"dungeon;The underground lair of the secret society is here. They keep their monsters chained up, ready to be set loose on the unsuspecting world above. An entire community of cultists lives within this subterranean environment.;1:" +
				"dungeon;The catacombs are buried deep beneath the Earth and are filled with all varieties of horrors. Poorly lit, damp and with a musty smell - all manner of dark things lurk here.;1:" +
				"dungeon;Beneath the ground lies this dungeon. Once a long forgotten torture chamber of ancient evil kings it is now a place of hideous horrors. Foul creatures have made it their home and bring innocent victims here to perform dark rituals on.;1:" +
				"dungeon;The den of thieves. A thieves guild that is the centre of their nefarious activities. ;1:" +
				"dungeon;This cavernous dungeon is home to the dead. The dead warlords and warlocks now patrol here as wights each night. Treasures of ancient weapons and armour can be found here but are guarded by spirits long since departed. ;1:" +
				"dungeon;A lair of some ancient creature that likes to chew on human flesh. The locals have warned travelers to avoid it but some are drawn to it because of the treasures that are said to exist within the lair. Now these travelers are merely bones on the floor of the lair.;0:" +
				"dungeon;A small cave like dwelling of goblins, orcs, kobolds and other foul creatures. There are ancient paintings on the walls that are faded that tell a story of an ancient evil.;0:" +
				"dungeon;Thieves and brigands dwell in this dungeon, keeping their treasures and trinkets here. ;0:" +
				"dungeon;The great swamp monster lives in this lair. A foul smelling place. The bodies of many adventurers can be found here, half eaten. Legend says that the swamp monster's lair is home to a powerful aphrodisiac.;0:" +
				"dungeon;The secret coven of witches is centred on this dungeon. This is where all their foul sorceries and sacrifices are performed.;0:" +
				"dungeon;The druidic coven spends its time here on dark days and nights plotting the downfall of the empire. The cave is nondescript, empty and a place where evil monks might do business late at night.;0:" +
				"keep;The Dragon's Coven. A home to all that is evil. Dark tomes of magic exist here and terrible items of power. ;2:" +
				"keep;Tower of traps. The locals refer to this tower as the tower of traps. Every inch of it is trapped or so they say. What for? To protect against intrusions that may find the great artefact that is held deep in its walls.;2:" +
				"keep;Lair of demons, this tower was once the home of terrible creatures, kobolds, goblins, demons and imps. Terrible tortures were inflicted on the surrounding citizens until one day all the darkness was swallowed up into the very walls of the tower. It now stands - a dark place, shrouded in mystery for no one goes there any longer, or no one that we know of.;2:" +
				"keep;Deep in the side of the mountain this keep stretches both up and down. High into the night sky, stretching ever upwards. A curse exists on those who enter this tower to ever walk upwards and downwards - never to find the way out upon entering.;2:" +
				"keep;A powerful warlord calls this tower home. Armies are gathering within its walls. And powerful necromancy seems to be fueling the growth of his army. Purple witchlight emanated from the windows of the tower and lightning strikes it continually from the perpetual cloud that hangs above it.;2:" +
				"keep;Foul denizens of the night lived in this tower long ago. Creations of a powerful sorcerer or liche who has called this place home. Is it inhabited now? No one can say because no one has ever returned from this place in the last hundred years. Tales of ancient rituals and dark sorcery abound about this place.;2:" +
				"keep;This dark fort lies shrouded in a fog of blackest inky darkness at all times. Noise is cancelled within its walls by the fog of a thousand screams. Horrors lie inside too terrible to speak of. Parents warn their children of this place.;2:" +
				"keep;The tower of wizardry is home to a great library and tomes of magic. It is guarded by strange beasts as well as numerous illusions. Yet the inhabitants are friendly and are ready to offer their assistance in times of need.;1:" +
				"keep;This keep contains the rift. The rift is a rent in the fabric of space time that the dark ones live on the other side of. Great guardians live within the keep to prevent the dark ones from entering this realm. ;1:" +
				"keep;The great sorcerer, Rumi Yar once lived in this tower. Recently he journeyed far from these lands and has locked his tower to all but those of good intent. No crime can be committed within the walls of this tower and it acts as a haven for the innocent and free.;1:" +
				"keep;The tower of the King's Jewels. Home to the elite guardians of the kingdom and the kingdom's treasure vault. Great treasures can be found here and many a thief has attempted to steal them but all have failed. Trapped and guarded day and night a most secretive vault lies within.;1:" +
				"keep;The highest tower in all the land, it stands as a monument to the ingenuity of men in their construction efforts. The builder of this tower, the great engineer of the empire 'Karlos Van Grufen' has installed many unusual clockwork devices and steam powered entities. With the aid of 'physica' as he terms it he has built a most remarkable tower.;1:" +
				"keep;Home to the powerful army of the kingdom this tower stands ready as a guard post against the darkness. The first defence against the enemies of the kingdom.;1:" +
				"keep;Built many centuries ago this keep has now fallen into ruin. The legends say that the spirits of the dead walk here still, dead warriors and warlocks whose spirits guard the treasures that may have once been here. ;0:" +
				"keep;The petrified remains of the citizens of this town still stand where they died. The nearby volcano erupted several thousand years ago and encased all life in this town in ash and mud. ;0:" +
				"keep;The palace of the ancient kings lies in ruins. It was once a home to the great and powerful kings of this world. Legends tell of scrolls of prophecy that once filled these halls, tapestries depicting powerful magics and myths. Or so they say. Now all that are left are the mosaics and frescoes that depict a climactic struggle between good and evil, old and young, ancient and modern.;0:" +
				"keep;The great fort lies in ruins. Burned and scorched. War after war has taken its toll. The last siege against it left it a smoking ruin. The smoke still rises up after all these years as the fire has never quite gone out.;0:" +
				"keep;A great tower it was, once - before the great earthquake shattered its foundations and left it leaning. The inhabitants have all since fled. The tower is slowly falling into disrepair and ruin. The wizard who built it is said to have built it in the time of great strife when magic ruled the air.;0:" +
				"keep;An ancient keep. Built on the ruins of a dragon's lair there are still tales of great riches to be found here, though robbers have taken whatever was once here. ;0:" +
				"village;A joyous town. This week is the week of the fair, a local carnival celebrating the victory of the town's local group of heroes against the dragon - or so the legend goes. It is a time of gaiety and celebration. But when the mayor has too much to drink sometimes his antics go too far!;0:" +
				"village;In times gone by this village was thriving. Now the windows on the houses are boarded up and strange noises come from deep within some homes. The local swamp is enshrouded in fog most of the time but hideous howls come from it when the night is dark.;0:" +
				"village;During the Winter months this village is often cut off from the rest of the kingdom thanks to the poor quality of the roads and the regular avalanches that occur around her. And in Summer the roads are often flooded as well. ;0:" +
				"village;The village circus and show is on this weekend, woodcutting, carving, sculpting and dancing aplenty. The population swells during this time - but so does the level of pickpocketing and small time thievery. People have been saying they have a lion on show this year, and some animal from another far off land.;0:" +
				"village;The local village hides a secret society. No one would ever guess that the entire town is actually a coven of shamanic magic users. At the solstice they prepare a human sacrifice, often taking travelers and other wanderers as their victims. The sign of the golden sun and black spider is their symbol.;0:" +
				"village;Lately a giant wolf like creature has been seen on the moors on the outskirts of the village. The locals warn travelers to stay off the moors at night, especially during specific parts of the lunar cycle. ;0:" +
				"village;The local healer is well known in this area. She is quite old, almost unnaturally so. She has never married and has found herself the target of witch hunts from time to time as a result. The local militia sergeant is quite friendly with her though and is always at her defence of any accusations by witch hunters.;0:" +
				"village;The village market here often hides the most unusual artefacts. How they end up here nobody quite knows, but for some reason strange and powerful artefacts are often found in the hands of the most unlikely merchants. ;0:" +
				"village;Looking over the hill the village is well placed to provide early warning of approaching armies of goblins and orcs. The local militia regularly patrol the surrounding forests looking for evidence of massing monsters at the border.;0:" +
				"village;The local farmers have set up a collective in the hope of economic prosperity. The village thrives when the farmers do well, and suffers during times of drought. The local mayor has enlisted the assistance of a sorcerer to attempt to control the weather without having much luck.;0:" +
				"village;The plague has hit this village hard at present. The village is in danger of becoming a ghost town with many of the ordinary peasants either succumbing to the terrible plague or fleeing the town. Something seems wrong with the water supply - ever since that new alchemist moved into town the water just hasn't tasted the same.;0:" +
				"village;A fair gentle village nestled between the mountains and the valley. The local blacksmith's apprentice is looking to wed the baker's shy and reserved daughter. Recently they have been having a problem with giant spiders infesting the baker's storehouse. ;0" +
				":EOD";
		}
		
		if (!data.equals(""))
		{
			// sections[0] holds the names and sections[1] the descriptions; text after a second
			// '#' would be ignored.
			String[] sections = data.split("#");
		
			if (sections != null)
			{
				// Get location name template
				String[] names = sections[0].split(":");
			
				// Get location description template
				String[] desc = sections[1].split(":");
			
				if (names != null && desc != null)
				{
					// The last description entry is the end-of-data marker
					locationtemplate = new Location[names.length + desc.length - 1];
					// index advances only for well-formed entries, so names fill the front of the
					// array and descriptions follow straight after. Each skipped entry leaves one
					// null slot at the end of the array.
					int index = 0;
					for(int i = 0; i < names.length; i++)
					{
						String[] loc = names[i].split(";");
						// Only entries with exactly three fields are kept. String.split drops
						// trailing empty strings, so "city;Holm;" yields two fields and is
						// skipped.
						if (loc != null && loc.length == 3)
						{
							locationtemplate[index] = new Location();
							locationtemplate[index].category = loc[0];
							locationtemplate[index].name = loc[1];
							try
							{
								// Integer.decode accepts decimal, 0x hex and leading-zero octal,
								// so "4" gives 4 and "010" gives 8. Any text it cannot parse falls
								// back to a score of 0 in the catch.
								locationtemplate[index].score = Integer.decode(loc[2]); 
							} catch (Exception e)
							{
								locationtemplate[index].score = 0;
							}
							index++;
						}
					}
					// Stops one short of desc.length to leave out the final "EOD" marker, which
					// has only one field and would also fail the three-field test.
					for(int i = 0; i < desc.length - 1; i++)
					{
						String[] loc = desc[i].split(";");
						if (loc != null && loc.length == 3)
						{
							locationtemplate[index] = new Location();
							// The same Location type carries description text instead of a name;
							// isdescription tells the two kinds apart.
							locationtemplate[index].isdescription = true;
							locationtemplate[index].category = loc[0];
							locationtemplate[index].description = loc[1];
							try
							{
								locationtemplate[index].score = Integer.decode(loc[2]); 
							} catch (Exception e)
							{
								locationtemplate[index].score = 0;
							}
							index++;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Back walks three states. An open description panel is closed first. Otherwise the first
	 * press shows the save panel and sets saving. A press while the save panel is showing falls
	 * through to the default handling, which finishes the activity and leads to the cleanup in
	 * onPause.
	 */
	@Override
	public void onBackPressed()
	{
		if (descing)
		{
			// onBackPressed runs on the UI thread, so runOnUiThread executes this runnable at
			// once.
			runOnUiThread(new Runnable() {
				public void run()
				{
					descing = false;
					// Closing with back discards any edit; only the OK button copies the text into
					// the location.
					frmdesc.setVisibility(View.INVISIBLE);
				}
			});
		}
		else if (saving)
			super.onBackPressed();
		else
		{
			// saving is set before the panel is shown, so the next back press takes the default
			// path and closes the activity.
			saving = true;
			runOnUiThread(new Runnable() {
				public void run()
				{
					frmsave.setVisibility(View.VISIBLE);
					frmsave.invalidate();
					frmsave.requestLayout();
				}
			});
		}
		
	}

	/**
	 * Inflates the map layout, wires the save and description panels, builds the Map and starts
	 * the progress tick. setuplocationtemplates() must run before the Map is constructed, because
	 * its table is passed in.
	 */
	public void setup()
	{
		setContentView(R.layout.activity_map);
		// mainview is the base class's root view reference. It is assigned right after
		// setContentView so that it points into the new layout.
		mainview = findViewById(R.id.frmlay_map);

		// A missing extra returns null, which is normalised to "" so the equals calls below can be
		// made on it.
		mapfile = getIntent().getStringExtra("com.cylara.phoneinvaders.mapfile");

		if (mapfile == null)
			mapfile = "";
		
		setuplocationtemplates();
		
		imgmap = findViewById(R.id.imgmap);
		frmoverlay = findViewById(R.id.frmmapoverlay);
		txtprogress = findViewById(R.id.txtprogress);
		frmdesc = findViewById(R.id.frmdescription);
		txtdesc = findViewById(R.id.txtdesc);
		// Both panels start hidden. The description panel is opened by an icon click and the save
		// panel by the back key.
		frmdesc.setVisibility(View.INVISIBLE);
		frmdesc.invalidate();

		frmsave = findViewById(R.id.frmoptions);
		frmsave.setVisibility(View.INVISIBLE);
		frmsave.invalidate();
		txtsave = findViewById(R.id.edsave);

		// With a file name given, saving defaults to the same prefix.
		if (!mapfile.equals(""))
			txtsave.setText(mapfile);

		btnsave = findViewById(R.id.btnsave);
		// Writes the map on a background thread under the trimmed text of the save field, then
		// hides the panel and clears saving back on the UI thread. An empty field does nothing and
		// leaves the panel open. onClick already runs on the UI thread, so the outer runOnUiThread
		// runs its runnable immediately.
		btnsave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				runOnUiThread(new Runnable() {
			        public void run() {
			        	final String fileprefix = txtsave.getText().toString();
			        	// onPause may release and clear the field while the writer runs; releasing
			        	// waits for the write
			        	final Map saved = world;
			        	if (fileprefix != null && fileprefix.length() > 0)
			        	{

			        		new Thread(new Runnable() {
			        			public void run()
			        			{
			        				// Trimming means "  mymap " is written with the prefix
			        				// "mymap".
			        				saved.writemap(fileprefix.trim());
			        				// The panel and the saving flag are UI state, so the writer
			        				// thread hands their update to the UI thread.
			        				runOnUiThread(new Runnable() {
			        					public void run()
			        					{
			        						frmsave.setVisibility(View.INVISIBLE);
							        		saving = false;
			        					}
			        				});
			        			}
			        		}).start();
			        	}
		        	}
				});
			}			
		});
		
		btndesc = findViewById(R.id.btndescok);
		// Copies the edited text back into the location and closes the panel. When the panel was
		// opened, txtdesc's view id was set to the clicked location's id; here that id is used
		// directly as the index into world.locations.
		btndesc.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				runOnUiThread(new Runnable() {
			        public void run() {
			        	world.locations[txtdesc.getId()].description = txtdesc.getText().toString();
			        	frmdesc.setVisibility(View.INVISIBLE);
			        	descing = false;
		        	}
				});
			}			
		});
		
		
    	// Generate or load the map
		Map.progress = 0;
    	// Map.progress is static and was zeroed just above, so the first tick cannot show a value
    	// left over from an earlier map. Construction uses the template table built earlier in
    	// setup().
    	world = new Map(true, mapfile, locationtemplate);

		// Each UPDATETICK shows Map.progress while Map.generating is true. On the first tick after
		// generation ends, it marks ready, shows world.bmpmap and builds the overlay. The handler
		// re-posts itself every 100 ms until ready, so it runs for the whole generation and one
		// tick more.
		gamehandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what)
				{
				case UPDATETICK:
					// Map.generating and Map.progress are static fields read on each tick; the
					// text shows as, for example, "Progress:42%".
					if (Map.generating)
					{
						runOnUiThread(new Runnable() {
					        public void run() {
					        	txtprogress.setVisibility(View.VISIBLE);
					    		txtprogress.setText("Progress:" + Map.progress + "%");
					    		txtprogress.invalidate();
				        	}
						});
					}
					else if (!ready)
					{
						// ready is set before the UI work is posted, so the reschedule check below
						// already sees it and the loop ends.
						ready = true;
						runOnUiThread(new Runnable() {
					        public void run() {
					        	txtprogress.setVisibility(View.INVISIBLE);
					        	// world is checked for null because onPause sets it to null when
					        	// the activity finishes, and no bitmap is set if Map produced
					        	// none.
					        	if (world != null && world.bmpmap != null)
					        		imgmap.setImageBitmap(world.bmpmap);
					        	if (world != null && frmoverlay != null)
					        		addlocationviews();
				        	}
						});
					}
					if (!ready)
					{
						// Schedules the next tick 100 ms later. A fresh Message is built rather
						// than re-sending msg, which is still being dispatched.
						Message msg2 = new Message();
						msg2.what = UPDATETICK;
						gamehandler.sendMessageDelayed(msg2,100);
					}
					break;
				}
			}
		};
		Message msg = new Message();
		msg.what = UPDATETICK;
		// The first tick is sent without delay and starts the loop.
		gamehandler.sendMessage(msg);

	}

	/**
	 * Walks the Map.maxx by Map.maxy grid, which is stored row-major: cell (x, y) is locations[y *
	 * Map.maxx + x], so with Map.maxx of 64, cell (3, 2) is index 131. The first pass counts
	 * occupied cells (id > 0) to size the view arrays. The second pass creates the views using the
	 * same category test, so it fills exactly the counted slots.
	 */
	private void addlocationviews()
	{
		// Count locations
		locationcount = 0;
		imgcount = 0;
		txtcount = 0;

		// Nothing is built for a released map; the counters stay zero.
		if (world == null)
			return;
		
		for(int x = 0; x < Map.maxx; x++)
			for(int y = 0; y < Map.maxy; y++)
			{
				if (world.locations[(y * Map.maxx) + x].id > 0)
				{
					locationcount++;
					txtcount++;
					if (!world.locations[(y * Map.maxx) + x].category.equals("mountains") &&
						!world.locations[(y * Map.maxx) + x].category.equals("forest"))
						imgcount++;
				}
			}

		imglocations = new ImageView[imgcount];
		txtlocations = new TextView[txtcount];

		int txt = 0;
		int img = 0;
		for(int x = 0; x < Map.maxx; x++)
		{
			// Maps a grid column into the 1280-wide design space. With Map.maxx of 64, x = 10
			// gives sx = 200. Multiplying before dividing keeps integer precision.
			int sx = ((x * 1280) / Map.maxx);
			for(int y = 0; y < Map.maxy; y++)
			{
				// Rows map into the 720-high space the same way. With Map.maxy of 36, y = 9 gives
				// sy = 180.
				int sy = (y * 720) / Map.maxy;
				if (world.locations[(y * Map.maxx) + x].id > 0)
				{
					// Every location except mountains and forests gets a label above its point
					// plus a clickable icon; mountains and forests get only a label.
					if (!world.locations[(y * Map.maxx) + x].category.equals("mountains") &&
						!world.locations[(y * Map.maxx) + x].category.equals("forest"))
					{
						// Add location name label
						txtlocations[txt] = new TextView(this);
						txtlocations[txt].setText(world.locations[(y * Map.maxx) + x].name);
						txtlocations[txt].setTextSize(10);
						txtlocations[txt].setTextColor(0xFFFFFFFF);
						// The label box is 200 by 40 design units and starts 40 units above the
						// point, so its bottom edge lines up with the point.
						txtlocations[txt].setLayoutParams(setwidgetposition(sx,sy-40,200,40));
						frmoverlay.addView(txtlocations[txt]);
						txtlocations[txt].invalidate();
						txt++;

						// Add location icon image
						imglocations[img] = new ImageView(this);
						// Each icon is placed roughly centred on the point by offsetting it by
						// about half its size. For example, the 43 by 36 city icon starts at
						// sx-21, sy-18. A category matching none of the four tests gets no image
						// or layout.
						if (world.locations[(y * Map.maxx) + x].category.equals("city"))
						{
							imglocations[img].setImageResource(R.drawable.city0);
							imglocations[img].setLayoutParams(setwidgetposition(sx-21,sy-18,43,36));
						}
						if (world.locations[(y * Map.maxx) + x].category.equals("dungeon"))
						{
							imglocations[img].setImageResource(R.drawable.dungeon0);
							imglocations[img].setLayoutParams(setwidgetposition(sx-15,sy-15,30,30));
						}
						if (world.locations[(y * Map.maxx) + x].category.equals("village"))
						{
							imglocations[img].setImageResource(R.drawable.village0);
							imglocations[img].setLayoutParams(setwidgetposition(sx-18,sy-15,32,30));
						}
						if (world.locations[(y * Map.maxx) + x].category.equals("keep"))
						{
							imglocations[img].setImageResource(R.drawable.keep0);
							imglocations[img].setLayoutParams(setwidgetposition(sx-15,sy-15,30,30));
						}
						frmoverlay.addView(imglocations[img]);
						imglocations[img].invalidate();
						// The view id carries the location's id, so the shared click handler can
						// tell which location was tapped.
						imglocations[img].setId(world.locations[(y * Map.maxx) + x].id);
						imglocations[img].setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Scans the whole grid for the location with this id, fills and
								// shows the description panel, and stores the id on txtdesc for
								// the OK button. The break stops the scan at the first match.
								final int id = v.getId();
								if (world != null && id > 0)
									runOnUiThread(new Runnable() {
								        public void run()
								        {
								        	for(int i = 0; i < (Map.maxx * Map.maxy); i++)
								        		if (world.locations[i].id == id)
								        		{
								        			txtdesc.setText(world.locations[i].description);
								    	        	txtdesc.setPadding(5, 5, 5, 5);
								    	        	txtdesc.setId(id);
								        			txtdesc.invalidate();
								        			txtdesc.requestLayout();
								        			frmdesc.setVisibility(View.VISIBLE);
								        			descing = true;
								        			txtdesc.invalidate();
								        			frmdesc.invalidate();
								        			frmdesc.requestLayout();
								        			break;
								        		}
							        	}
								});
							}			
						});
						img++;
					}
					else
					{
						// Add location name text
						txtlocations[txt] = new TextView(this);
						txtlocations[txt].setText(world.locations[(y * Map.maxx) + x].name);
						txtlocations[txt].setTextSize(10);
						txtlocations[txt].setTextColor(0xFFFFFFFF);
						// Labels without an icon are shifted 50 units left and 20 up, so the
						// 200-unit box sits over the point rather than above an icon.
						txtlocations[txt].setLayoutParams(setwidgetposition(sx-50,sy-20,200,40));
						frmoverlay.addView(txtlocations[txt]);
						txtlocations[txt].invalidate();
						txt++;
					}
				}
			}
		}
	}
	
    /**
     * Nothing extra to restore; the screen's state lives in the fields set by setup().
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
		// Cleanup runs only when the activity is actually finishing, such as after the second back
		// press, not on a temporary pause. The bitmap is detached from imgmap before
		// world.release(), so the view no longer refers to the map's image.
		if (this.isFinishing() && goingback)
		{
			try
			{
				if (world != null)
				{
					if (imgmap != null)
						imgmap.setImageDrawable(null);
					world.release();
		    		world = null;
				}
			} catch(Exception e) {}
			// Reached even if the release throws, because the catch above ignores the exception.
			// Id 0 selects the main menu in onChangeActivity.
			onChangeActivity(0);
		}
    }

	/**
	 * Base class handling runs first for every id. Only id 0 is handled here: it starts
	 * MainMenuActivity and finishes this activity.
	 */
	public void onChangeActivity(int id)
	{
		super.onChangeActivity(id);
		if (id == 0)
		{
	    	startActivity(new Intent(this, MainMenuActivity.class));
		    // Finishing after startActivity removes this screen from the back stack. When this is
		    // reached from onPause, isFinishing() is already true.
		    finish();
		}
	}
	
	/**
	 * Converts a rectangle in the 1280x720 design space into FrameLayout margins and a size in
	 * real screen pixels. x and width are scaled by widthPixels/1280, and y and height by
	 * heightPixels/720. On a 1920x1080 screen, (200, 180, 30, 30) becomes left 300, top 270, and
	 * 45 by 45.
	 */
	private FrameLayout.LayoutParams setwidgetposition(int sx, int sy, int sw, int sh)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int actualWidth = metrics.widthPixels;
		int actualHeight = metrics.heightPixels;
		
		// The FILL_PARENT sizes given here are replaced by the computed width and height below.
		// Gravity TOP | START anchors the margins to the top-left corner.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT,Gravity.TOP | Gravity.START);
		// Multiplying before dividing keeps the integer ratio from truncating. Negative design
		// coordinates, such as sx-50 near the left edge, give negative margins.
		params.leftMargin = (sx * actualWidth) / 1280;
		params.topMargin = (sy * actualHeight) / 720;
		params.width = (sw * actualWidth) / 1280; 
		params.height = (sh * actualHeight) / 720;
	    return params;
	}
}
