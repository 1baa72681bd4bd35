/*
 * Holds a fixed, in-memory catalogue of eighteen first-aid and survival topics as one read-only
 * list, built entirely from string literals with no loading, parsing or I/O. Each entry is one
 * FirstAidTopic call with named arguments: a string id, a title, a category and urgency value, a
 * description, and ordered lists of steps, warnings and wilderness_tips. The list is built once,
 * when the enclosing object is first accessed, and callers read it through the topics property.
 * Nothing here filters, sorts or looks up entries, so any grouping by category or urgency, or any
 * search by id, happens in the code that reads the list.
 */
package com.example.manual

/**
 * A Kotlin object declaration creates one shared instance, initialised on first access on the JVM,
 * so the list below is built a single time and then reused by every caller. The property is a val
 * holding a listOf result, so callers get a read-only List and cannot add, remove or replace
 * topics through it. Whether a topic's own fields can change depends on how FirstAidTopic declares
 * them. Text such as the degree sign and the en dash sits directly in the string literals, so this
 * source must stay UTF-8 encoded, which is the Kotlin compiler's default.
 */
object FirstAidManualData {

    /**
     * Entries follow the numbered comments and are not grouped. The seven CRITICAL_TRIAGE entries
     * sit at positions 1–3, 12 and 16–18, alongside five ENVIRONMENTAL, four TRAUMA_BITES and two
     * SURVIVAL_CRAFT entries. Urgency is set apart from category: for example, spinal_head is
     * TRAUMA_BITES yet IMMEDIATE_LIFE_THREAT. All eighteen ids are distinct, though nothing here
     * checks this, so a new entry needs an unused id. Every entry has 5 to 8 steps in reading
     * order, 2 to 4 warnings and 1 or 2 tips, and none of these lists is empty. The named argument
     * wilderness_tips must match the constructor parameter exactly.
     */
    val topics = listOf(
        // 1. SEVERE BLEEDING & TOURNIQUET APPLICATION
        FirstAidTopic(
            id = "tourniquet",
            title = "Severe Bleeding & Tourniquet Application",
            category = FirstAidCategory.CRITICAL_TRIAGE,
            urgencyLevel = UrgencyLevel.IMMEDIATE_LIFE_THREAT,
            description = "Arterial hemorrhage can cause lethal hypovolemic shock in under 90 seconds. Immediate mechanical occlusion is required.",
            steps = listOf(
                "Apply direct, massive pressure to the wound using clean gauze, clothing, or bare hands.",
                "If bleeding from an extremity does not immediately stop, apply a commercial windlass tourniquet 2 to 3 inches above the wound (never over a joint). If location is unclear, place 'high and tight'.",
                "Tighten the windlass rod until bright red arterial pulsing ceases and distal pulse vanishes.",
                "Lock the rod firmly in the clip and secure the time strap.",
                "Mark the exact application time on the patient's forehead or tourniquet strap (e.g., 'T-14:20').",
                "For junctional wounds (groin, armpit), pack the wound deeply with hemostatic or standard gauze and maintain uninterrupted direct pressure for 3 full minutes."
            ),
            warnings = listOf(
                "NEVER loosen or remove a tourniquet once applied in the backcountry. Only hospital surgeons can remove it safely.",
                "Do NOT apply tourniquets around neck or direct over knees/elbows.",
                "Improvised tourniquets (cravat + stick) must be at least 2 inches wide to avoid shearing nerve and muscle tissue."
            ),
            wilderness_tips = listOf(
                "Keep the patient warm; hypothermia degrades clotting enzymes rapidly (the trauma triad of death: hypothermia, acidosis, coagulopathy).",
                "Keep the wounded limb elevated slightly above the heart level after tourniquet is secured."
            )
        ),

        // 2. WILDERNESS CPR & AIRWAY MANAGEMENT
        FirstAidTopic(
            id = "cpr_airway",
            title = "Wilderness CPR & Airway Management",
            category = FirstAidCategory.CRITICAL_TRIAGE,
            urgencyLevel = UrgencyLevel.IMMEDIATE_LIFE_THREAT,
            description = "Cardiopulmonary resuscitation protocols adapted for backcountry environments where EMS response is hours away.",
            steps = listOf(
                "Verify responsiveness: Tap shoulders firmly and shout loudly.",
                "Check for normal breathing and carotid pulse for no more than 10 seconds.",
                "Place patient on a firm, flat surface.",
                "Begin continuous chest compressions: Interlock hands at the center of the chest, push hard and fast (100–120 beats per minute, 2 inches deep).",
                "If trained in rescue breaths and barrier is available: 30 compressions followed by 2 rescue breaths (head tilt-chin lift).",
                "If solitary responder in remote wilderness: Prioritize uninterrupted chest compressions. Continue until victim regains consciousness, an automated external defibrillator arrives, or rescuer is physically exhausted."
            ),
            warnings = listOf(
                "In hypothermia cases ('cold drowned' or severe exposure), check pulse for a full 60 seconds before concluding cardiac arrest; metabolic rate is drastically slowed.",
                "Remember: 'A patient is not dead until they are warm and dead'."
            ),
            wilderness_tips = listOf(
                "Rotate compressors every 2 minutes to prevent rescuer exhaustion and maintain effective compression depth.",
                "Coordinate audible counting: '1 and 2 and 3 and 4...' to pace rhythm with the 110 BPM tempo (e.g., 'Stayin' Alive')."
            )
        ),

        // 3. SEVERE ALLERGIC REACTION (ANAPHYLAXIS)
        FirstAidTopic(
            id = "anaphylaxis",
            title = "Anaphylaxis & Severe Allergic Reactions",
            category = FirstAidCategory.CRITICAL_TRIAGE,
            urgencyLevel = UrgencyLevel.IMMEDIATE_LIFE_THREAT,
            description = "Rapid-onset systemic reaction from insect stings, food, or medication causing airway swelling, wheezing, and vascular collapse.",
            steps = listOf(
                "Recognize red-flag symptoms: Facial/lip swelling, throat tightness, stridor (high-pitched breathing), diffuse hives, dizziness, or vomiting.",
                "Immediately administer Epinephrine Auto-Injector (EpiPen 0.3mg adult, 0.15mg child) into the outer mid-thigh (can inject through pants).",
                "Hold needle firmly in place for 3 to 10 seconds (per device model) to ensure full dose delivery.",
                "Massage the injection site for 10 seconds to enhance systemic absorption.",
                "Position patient: Lay flat with legs elevated to combat hypotension shock. If breathing is difficult, allow them to sit upright.",
                "Biphasic reaction warning: Prepare a second auto-injector if symptoms do not improve or rebound within 5 to 15 minutes."
            ),
            warnings = listOf(
                "Antihistamines (Benadryl) do NOT reverse anaphylaxis airway obstruction or shock; Epinephrine is the ONLY first-line medication.",
                "Never allow an anaphylactic patient to stand or walk suddenly; blood pools in extremities and can trigger immediate cardiac arrest."
            ),
            wilderness_tips = listOf(
                "Always carry two doses of Epinephrine in backcountry trips; protect the injector from freezing inside an inner jacket pocket."
            )
        ),

        // 4. SPINAL TRAUMA & SEVERE HEAD INJURY
        FirstAidTopic(
            id = "spinal_head",
            title = "Spinal Trauma & Severe Head Concussions",
            category = FirstAidCategory.TRAUMA_BITES,
            urgencyLevel = UrgencyLevel.IMMEDIATE_LIFE_THREAT,
            description = "Management of suspected cervical spine fractures and traumatic brain injuries resulting from falls, rockfall, or ski crashes.",
            steps = listOf(
                "Mechanism of Injury (MOI) check: Falls > 3x body height, tumbling down scree, axial loading, or high-speed impacts indicate high cervical spine risk.",
                "Immediately take manual in-line stabilization of the head and neck. Prevent any rotation, flexion, or extension.",
                "Check Glasgow Coma Scale / AVPU (Alert, Verbal, Pain, Unresponsive). Ask: 'What month is it? Where are we? What happened?'",
                "Assess for cerebrospinal fluid (clear watery fluid or ring of blood) draining from ears or nose (Halo sign).",
                "Inspect pupils: Unequal, dilated, or non-reactive pupils indicate expanding intracranial pressure (herniation).",
                "Improvise a rigid collar using a rolled sleeping pad, sam splint, or fleece jacket wrapped snugly around the neck.",
                "If patient must be rolled for vomiting, perform a strict 3-person log-roll maintaining continuous head-spine alignment."
            ),
            warnings = listOf(
                "Never release manual stabilization of the head until an improvised collar and head-blocks are secured.",
                "Do NOT attempt to align a spine if resistance, severe spasms, or radiating pain is triggered."
            ),
            wilderness_tips = listOf(
                "In Wilderness Protocol: Cervical spine may only be cleared if patient is completely alert, sober, has zero midline spinal tenderness, and no distracting injuries."
            )
        ),

        // 5. SEVERE HYPOTHERMIA, FROSTBITE & TRENCH FOOT
        FirstAidTopic(
            id = "hypothermia",
            title = "Severe Hypothermia, Frostbite & Trench Foot",
            category = FirstAidCategory.ENVIRONMENTAL,
            urgencyLevel = UrgencyLevel.URGENT,
            description = "Drop in core body temperature below 35°C (95°F) caused by wet clothing, wind chill, or extreme mountain exposure.",
            steps = listOf(
                "Remove patient immediately from wind, precipitation, and wet ground. Insulate underneath with sleeping pad or pine boughs.",
                "Gently strip all wet garments and replace with dry synthetic or wool insulating layers.",
                "Create a 'hypothermia burrito': Wrap the patient in a waterproof vapor barrier (emergency space blanket/tarp), sleeping bag, and outer bivy.",
                "Apply chemical heat packs or warm water bottles wrapped in cloth to core zones: Groin, armpits, and chest (never directly on bare skin).",
                "If patient is conscious and can swallow: Administer warm, high-calorie sugary liquids (honey, cocoa, tea). Never alcohol or caffeine.",
                "For Frostbite (white, waxy, frozen flesh): Rewarm ONLY if there is zero chance of refreezing during evacuation. Refreezing causes permanent amputation-level tissue necrosis.",
                "For Trench Foot (pale, wrinkled, numb feet from prolonged dampness): Dry thoroughly, elevate, and warm gradually. Keep clean and unbandaged."
            ),
            warnings = listOf(
                "Handle severe hypothermia victims with extreme gentleness. Rough handling can trigger fatal ventricular fibrillation (cardiac arrest).",
                "DO NOT rub or massage frostbitten tissue or snow over affected skin."
            ),
            wilderness_tips = listOf(
                "Place a foil emergency space blanket closest to the body with reflective side facing inward to bounce 90% of radiant infrared heat."
            )
        ),

        // 6. HEAT STROKE & HYPERTHERMIA
        FirstAidTopic(
            id = "heat_stroke",
            title = "Heat Stroke & Hyperthermia",
            category = FirstAidCategory.ENVIRONMENTAL,
            urgencyLevel = UrgencyLevel.IMMEDIATE_LIFE_THREAT,
            description = "Life-threatening core temperature escalation (>40°C / 104°F) with altered mental state, confusion, and cessation of sweating.",
            steps = listOf(
                "Immediately move patient to deep shade or shelter. Strip heavy outerwear.",
                "Initiate aggressive active cooling: Douse entire body with cool water and fan vigorously to maximize evaporative heat loss.",
                "Place cold wet towels, ice packs, or snow packed in cloth at neck, armpits, and groin.",
                "Immerse in cold mountain stream if conscious and protected from drowning.",
                "Monitor consciousness: If confused, combative, or seizing, cool continuously until body feels cool to the touch before attempting transport."
            ),
            warnings = listOf(
                "Do NOT give oral fluids to a patient with altered mental status or vomiting; high risk of aspiration into lungs.",
                "Do NOT give aspirin or acetaminophen; fever reducers do not work on environmental heat stroke and stress kidneys/liver."
            ),
            wilderness_tips = listOf(
                "Heat exhaustion (sweaty, pale, nauseous) precedes Heat Stroke (hot, red, confused/dry). Treat heat exhaustion aggressively before it progresses."
            )
        ),

        // 7. HIGH ALTITUDE ILLNESS (AMS/HAPE/HACE)
        FirstAidTopic(
            id = "altitude_sickness",
            title = "High Altitude Illness (AMS, HAPE & HACE)",
            category = FirstAidCategory.ENVIRONMENTAL,
            urgencyLevel = UrgencyLevel.URGENT,
            description = "Decreased atmospheric barometric pressure reduces oxygen availability at altitudes above 2,500m (8,000ft).",
            steps = listOf(
                "Recognize symptoms: Acute Mountain Sickness (AMS) presents as headache, nausea, fatigue, insomnia. High Altitude Pulmonary Edema (HAPE) presents as persistent dry cough progressing to pink frothy sputum, breathlessness at rest, blue lips. High Altitude Cerebral Edema (HACE) presents as ataxia (loss of balance, drunken walk), confusion, hallucination.",
                "RULE 1: Never ascend further with symptoms of AMS.",
                "RULE 2: If HAPE or HACE is suspected, DESCEND IMMEDIATELY. A descent of 500m to 1,000m (1,500 to 3,000ft) is life-saving.",
                "Administer supplemental oxygen or place patient in a portable hyperbaric chamber (Gamow bag) if available.",
                "Keep patient warm and resting during evacuation. Physical exertion worsens pulmonary hypertension in HAPE."
            ),
            warnings = listOf(
                "Delaying descent in cases of HAPE or HACE can lead to coma and death within hours.",
                "Do NOT rely on medications (acetazolamide, dexamethasone) to continue ascending when exhibiting severe symptoms."
            ),
            wilderness_tips = listOf(
                "Prevention: Climb high, sleep low. Limit sleeping altitude gain to no more than 300–500m per day above 3,000m. Maintain aggressive hydration."
            )
        ),

        // 8. SNAKE BITE / SPIDER BITE
        FirstAidTopic(
            id = "snake_bite",
            title = "Venomous Snake & Spider Envenomation",
            category = FirstAidCategory.TRAUMA_BITES,
            urgencyLevel = UrgencyLevel.URGENT,
            description = "Protocol for pit vipers (Rattlesnakes, Copperheads), elapids (Coral snakes), and dangerous arachnids.",
            steps = listOf(
                "Move away from the snake's striking radius (at least twice its body length). Do not attempt to catch or kill it.",
                "Keep the victim calm and absolutely still. Physical exertion accelerates lymphatic circulation of venom.",
                "Remove all rings, watches, bracelets, and restrictive gear immediately before edema (swelling) sets in.",
                "Position the bitten limb at neutral heart level (neither high above nor below).",
                "Cleanse the wound gently with clean water and cover with a sterile, loose dressing.",
                "Mark the leading edge of swelling and redness with a pen every 15 minutes, noting the timestamp beside each line.",
                "Prepare for evacuation via stretcher or carry; patient must avoid walking if bitten on lower limb."
            ),
            warnings = listOf(
                "NEVER cut, incise, or slash the bite mark.",
                "NEVER attempt to suck out the venom with your mouth or mechanical suction extractors.",
                "NEVER apply ice or ice packs directly to snakebite wounds.",
                "NEVER apply a tight arterial tourniquet for pit viper bites (causes severe localized tissue death)."
            ),
            wilderness_tips = listOf(
                "Take a photo of the snake from a safe distance (if safe) to assist medical personnel in choosing the specific antivenom."
            )
        ),

        // 9. FRACTURES & SPLINTING
        FirstAidTopic(
            id = "fracture_splint",
            title = "Fractures, Dislocations & Field Splinting",
            category = FirstAidCategory.TRAUMA_BITES,
            urgencyLevel = UrgencyLevel.STABILIZATION,
            description = "Immobilization of suspected bone breaks and severe joint dislocations to prevent vascular and nerve damage during evacuation.",
            steps = listOf(
                "Assess PMS (Pulse, Motor, Sensory) distal to the injury: Check capillary refill in toes/fingers, verify skin sensation, ask patient to wiggle digits.",
                "Expose the fracture site by cutting clothing away if necessary. Inspect for open bone protrusions (compound fracture).",
                "If open fracture: Irrigate debris with disinfected water and cover with sterile moist dressing.",
                "Build a rigid splint using available materials: SAM splint, trekking poles, tent poles, branches padded heavily with clothing or foam pad.",
                "Splint rule: Immobilize the joint ABOVE and the joint BELOW the fracture.",
                "Secure firmly with bandages, tape, or triangular cravats. Splint must be snug enough to prevent motion, but not so tight as to restrict blood flow.",
                "Re-check PMS immediately after splinting. If pulse disappears or numbness begins, loosen the binding immediately."
            ),
            warnings = listOf(
                "Do NOT attempt to push protruding bone ends back inside the skin.",
                "Do NOT forcibly straighten a deformed joint fracture if significant resistance or excruciating pain is encountered; splint in the position found."
            ),
            wilderness_tips = listOf(
                "Elevate the splinted limb and apply cold packs on top of the padding to curb swelling."
            )
        ),

        // 10. LIGHTNING STRIKE / HIGH VOLTAGE SHOCK
        FirstAidTopic(
            id = "lightning_strike",
            title = "Lightning Strikes & High-Voltage Shock",
            category = FirstAidCategory.ENVIRONMENTAL,
            urgencyLevel = UrgencyLevel.IMMEDIATE_LIFE_THREAT,
            description = "Lightning delivers up to 1 billion volts, causing instant cardiac arrest, burst eardrums, and neurovascular shock.",
            steps = listOf(
                "Scene safety: Ensure lightning threat has passed or move to safer lower terrain if feasible.",
                "REVERSE TRIAGE RULE: In lightning mass casualty incidents, treat victims who appear DEAD first! Lightning paralyzes the heart and respiratory center; immediate CPR can restart the heart.",
                "Initiate high-quality CPR and ventilations immediately on unresponsive, pulseless victims.",
                "Check for Lichtenberg figures (fern-like reddish skin patterns) and entrance/exit flashover burns.",
                "Examine for spinal trauma (patients are frequently thrown dozens of feet by blast shockwaves).",
                "Assess tympanic membranes (eardrum rupture is common; protect from infection)."
            ),
            warnings = listOf(
                "Lightning victims DO NOT carry any residual electrical charge; they are 100% safe to touch immediately.",
                "Avoid standing under solitary trees, near cliff edges, or touching metal wire fences."
            ),
            wilderness_tips = listOf(
                "Lightning crouch: If caught in open exposed ground during buzzing electrical charge, crouch low on balls of feet with heels touching to minimize ground current path."
            )
        ),

        // 11. SNOW BLINDNESS / CORNEAL ABRASION
        FirstAidTopic(
            id = "snow_blindness",
            title = "Snow Blindness & Ocular Trauma",
            category = FirstAidCategory.ENVIRONMENTAL,
            urgencyLevel = UrgencyLevel.STABILIZATION,
            description = "Photokeratitis / UV burn to cornea from intense alpine solar reflection off snow, ice, or high-altitude glaciers.",
            steps = listOf(
                "Recognize symptoms: Severe gritty sensation ('sand in the eyes'), extreme light sensitivity (photophobia), profuse tearing, and blurred vision.",
                "Immediately cover eyes with dark opaque dressings or sunglasses.",
                "Rest in a pitch-black tent or sheltered environment for 24 to 48 hours for corneal epithelium recovery.",
                "Administer oral analgesics (ibuprofen or acetaminophen) for severe ocular pain.",
                "Cold, moist compresses over closed eyelids provide significant pain relief.",
                "Improvise emergency slit sunglasses: Cut narrow 1mm horizontal slits into cardboard, duct tape, or bark to restrict light entrance."
            ),
            warnings = listOf(
                "Do NOT rub the eyes; friction strips damaged epithelial cells and risks permanent corneal scarring.",
                "Do NOT use topical anesthetic eyedrops repeatedly; they inhibit normal corneal healing."
            ),
            wilderness_tips = listOf(
                "Apply charcoal or soot under eyes in bright snow to reduce secondary glare reflection."
            )
        ),

        // 12. DROWNING / SUBMERSION
        FirstAidTopic(
            id = "drowning",
            title = "Drowning & Submersion Emergencies",
            category = FirstAidCategory.CRITICAL_TRIAGE,
            urgencyLevel = UrgencyLevel.IMMEDIATE_LIFE_THREAT,
            description = "Respiratory impairment from submersion in water, swift river crossings, or ice collapse.",
            steps = listOf(
                "Remove victim from water without endangering yourself ('Reach, Throw, Row, Go with support').",
                "Place victim on back on flat ground. If unresponsive and not breathing normally: BEGIN RESCUE BREATHS FIRST!",
                "Unlike cardiac CPR, drowning is primary hypoxic arrest: Give 2 to 5 initial rescue ventilations, then proceed with 30:2 compressions.",
                "If regurgitation occurs, immediately roll victim on side, clear airway, and resume ventilations.",
                "Prevent severe hypothermia: Strip icy clothing, dry body, and wrap in insulated bivy bundle.",
                "Hospital evaluation mandatory: Any submerged victim who inhaled water must be evacuated due to delayed Acute Respiratory Distress Syndrome (ARDS) hours later."
            ),
            warnings = listOf(
                "Do NOT perform abdominal thrusts (Heimlich) to 'drain water from lungs'; this causes vomiting and deadly aspiration into the bronchial tree.",
                "Always suspect cervical spine trauma in shallow water dives or rapid river impacts."
            ),
            wilderness_tips = listOf(
                "Submersion in ice-cold water (<5°C) preserves brain function; perform prolonged CPR even after 30+ minutes of immersion."
            )
        ),

        // 13. SEVERE BURNS & WILDFIRE SMOKE INHALATION
        FirstAidTopic(
            id = "burns_smoke",
            title = "Severe Burns & Wildfire Inhalation",
            category = FirstAidCategory.TRAUMA_BITES,
            urgencyLevel = UrgencyLevel.URGENT,
            description = "Thermal burns from campfires, camp stoves, boiling water, or wildfire smoke inhalation.",
            steps = listOf(
                "Extinguish flame and remove patient from heat source.",
                "Cool the burn IMMEDIATELY with clean, cool (not ice-cold) water for 10 to 20 minutes to halt thermal penetration.",
                "Gently remove constricting jewelry, belts, and boots before swelling develops.",
                "Do NOT pop intact blister roofs; biological skin is the best sterile barrier against backcountry sepsis.",
                "Cover burn loosely with sterile non-adherent dressing or clean cling plastic wrap.",
                "For smoke inhalation: Monitor airway. Soot in sputum, burned facial hair, or hoarse voice indicates impending airway edema."
            ),
            warnings = listOf(
                "NEVER apply butter, grease, toothpaste, or ointments to fresh severe burns.",
                "NEVER apply ice directly to large burns; triggers dangerous hypothermia and further tissue ischemia."
            ),
            wilderness_tips = listOf(
                "Large burns (>10% body surface area) lose immense fluids; begin oral rehydration with electrolyte solution immediately."
            )
        ),

        // 14. WATER PURIFICATION & SOURCE SELECTION
        FirstAidTopic(
            id = "water_purification",
            title = "Water Sourcing & 100% Purification",
            category = FirstAidCategory.SURVIVAL_CRAFT,
            urgencyLevel = UrgencyLevel.SURVIVAL_SKILL,
            description = "Pathogen removal (Giardia, Cryptosporidium, bacteria, and viral pathogens) in wilderness environments.",
            steps = listOf(
                "Select clearest available running water source; avoid stagnant pools with algal blooms.",
                "Pre-filter turbid water through a bandanna, buff, or charcoal layer to remove sediment.",
                "METHOD 1 (Gold Standard - Thermal Boiling): Bring water to a vigorous rolling boil. At sea level: 1 full minute. At elevations above 2,000m (6,500ft): Boil for 3 full minutes due to lower boiling temperature.",
                "METHOD 2 (Micro-filtration): Use 0.1 to 0.2 micron hollow-fiber membranes. Removes bacteria and protozoan cysts (Giardia).",
                "METHOD 3 (Chemical Disinfection): Chlorine dioxide or iodine tablets. Wait full 30 minutes for bacteria/viruses, and 4 hours if Cryptosporidium is suspected in cold water.",
                "METHOD 4 (Solar SODIS): In clear PET bottle on reflective rock under direct intense midday sun for 6 hours."
            ),
            warnings = listOf(
                "Freezing temperatures will destroy hollow-fiber filters (micro-tubes crack). Sleep with your filter inside your sleeping bag.",
                "Standard micro-filters do NOT kill viruses unless paired with chemical disinfectant or UV purifier."
            ),
            wilderness_tips = listOf(
                "Collect morning dew by tying absorbent cotton cloths around ankles and walking through tall grass at dawn, then wring into container."
            )
        ),

        // 15. SOS SIGNALS & GROUND-TO-AIR SIGNALING
        FirstAidTopic(
            id = "ground_air_signals",
            title = "Ground-to-Air Rescue Signals & SOS Markers",
            category = FirstAidCategory.SURVIVAL_CRAFT,
            urgencyLevel = UrgencyLevel.SURVIVAL_SKILL,
            description = "International visual emergency markers recognizable by search & rescue aircraft.",
            steps = listOf(
                "Clear a high-contrast open area (clearing, alpine ridge, sandbank) visible from high altitude.",
                "Construct standardized markers at least 3 meters (10 feet) in size using rocks, logs, or stomped snow shadows.",
                "SYMBOL 'V': 'Require Assistance' (Standard emergency marker).",
                "SYMBOL 'X': 'Require Medical Assistance' (Severe injuries present).",
                "SYMBOL 'N': 'No / Negative'.",
                "SYMBOL 'Y': 'Yes / Affirmative'.",
                "SYMBOL '->' (Arrow): 'Proceeding in this direction'.",
                "Use an emergency signal mirror (heliograph): Aim flash beam at search aircraft by sighting through your fingers."
            ),
            warnings = listOf(
                "Do NOT light signal fires under heavy tree canopies where smoke is dispersed.",
                "Keep emergency fires strictly under control to avoid igniting uncontrolled forest fires."
            ),
            wilderness_tips = listOf(
                "Rule of 3s: 3 fire smoky columns in a triangle, 3 whistle blasts, or 3 mirror flashes is universal international distress."
            )
        ),

        // 16. SUCKING CHEST WOUNDS & TENSION PNEUMOTHORAX
        FirstAidTopic(
            id = "chest_wound",
            title = "Sucking Chest Wound & Tension Pneumothorax",
            category = FirstAidCategory.CRITICAL_TRIAGE,
            urgencyLevel = UrgencyLevel.IMMEDIATE_LIFE_THREAT,
            description = "Penetrating thoracic trauma creates an open pathway for air to enter the pleural space, collapsing the lung and compressing the heart.",
            steps = listOf(
                "Immediately seal the open wound with a gloved hand or clean plastic wrapping to stop air ingress.",
                "Wipe away excess blood/debris from surrounding skin so the adhesive will stick.",
                "Apply a commercial Vented Chest Seal centered directly over the wound. The one-way valve allows air/blood to escape during exhalation without letting air re-enter during inhalation.",
                "If no commercial vented seal is available: Tape plastic sheeting or foil on THREE sides only, leaving the bottom 4th side open as an improvised flutter valve.",
                "Inspect the patient's entire thorax (front, sides, and back) for entry and exit wounds. Always seal the back wound first if patient is seated!",
                "MONITOR FOR TENSION PNEUMOTHORAX: If breathing rapidly worsens, lips turn blue (cyanosis), veins distend on neck, or trachea shifts, intra-thoracic pressure is building to lethal levels.",
                "BURP THE SEAL: Immediately peel back the dressing for 3 to 5 seconds during forceful exhalation or cough to vent trapped high-pressure air ('hissing' release), then reseal."
            ),
            warnings = listOf(
                "NEVER tape all four sides of an unvented dressing; this creates a closed tension pneumothorax which can cause cardiac arrest in minutes.",
                "Always check patient's back! A small entrance wound from a branch, ski pole, or puncture often has an exit or second wound."
            ),
            wilderness_tips = listOf(
                "Position the patient sitting up or leaning toward the INJURED side to allow the uninjured lung maximum expansion volume.",
                "Keep patient calm; hyperventilation dramatically accelerates intra-thoracic air trapping."
            )
        ),

        // 17. CHOKING & SEVERE AIRWAY OBSTRUCTION
        FirstAidTopic(
            id = "choking_airway",
            title = "Severe Choking & Airway Obstruction",
            category = FirstAidCategory.CRITICAL_TRIAGE,
            urgencyLevel = UrgencyLevel.IMMEDIATE_LIFE_THREAT,
            description = "Foreign body obstruction of the trachea leading to complete asphyxiation and loss of consciousness within 60 to 90 seconds.",
            steps = listOf(
                "Assess severity: Ask 'Are you choking?' If victim can speak, cough forcefully, or breathe, DO NOT interfere; encourage coughing.",
                "If victim CANNOT speak, breathes with high-pitched stridor, grasps throat (universal sign), or turns blue, deliver immediate intervention.",
                "STEP 1 (Back Blows - ERC Protocol): Lean victim forward, support chest with one hand, and give up to 5 sharp blows between shoulder blades with heel of hand.",
                "STEP 2 (Abdominal Thrusts - Heimlich): Stand behind victim, place fist thumb-side in just above the navel (below xiphoid process), grasp fist with other hand, and pull sharply upward and inward up to 5 times.",
                "Alternate between 5 back blows and 5 abdominal thrusts until foreign object is dislodged or patient becomes unconscious.",
                "FOR PREGNANT OR OBESE VICTIMS: Place hands around the chest (mid-sternum) instead of abdomen and deliver sharp chest thrusts.",
                "IF VICTIM LOSES CONSCIOUSNESS: Lower carefully to ground, call for help, and begin standard CPR (30 compressions). Look inside mouth before rescue breaths; perform a finger sweep ONLY if object is clearly visible."
            ),
            warnings = listOf(
                "NEVER perform blind finger sweeps in the mouth; you risk pushing the foreign object deeper into the vocal cords.",
                "Abdominal thrusts can cause internal bruising; any patient receiving Heimlich thrusts must receive hospital check."
            ),
            wilderness_tips = listOf(
                "Self-Heimlich (Solitary Backcountry): If choking alone, press your abdomen forcefully against the back of a rigid log, rock ledge, or trekking pole handle while thrusting upward."
            )
        ),

        // 18. SEVERE TRAUMATIC SHOCK (HYPOVOLEMIA)
        FirstAidTopic(
            id = "shock_hypovolemic",
            title = "Severe Traumatic Shock (Hypovolemia)",
            category = FirstAidCategory.CRITICAL_TRIAGE,
            urgencyLevel = UrgencyLevel.IMMEDIATE_LIFE_THREAT,
            description = "Systemic hypoperfusion from massive blood loss, dehydration, or major trauma leading to cellular oxygen starvation and organ failure.",
            steps = listOf(
                "Control all external bleeding first (tourniquets high & tight, wound packing, direct pressure).",
                "Recognize early compensated shock: Rapid weak pulse (>100 BPM), rapid shallow respirations, pale cool clammy skin, anxiety, thirst.",
                "Recognize late decompensated shock: Falling blood pressure, weak or absent radial pulse, confusion, lethargy, blue fingertips.",
                "Position patient: Lay flat on their back. Elevate legs 6 to 12 inches (passive leg raise) to autotransfuse blood from lower limbs to vital brain/heart (do NOT elevate if pelvic fracture or spinal injury).",
                "PREVENT HYPOTHERMIA (CRITICAL): Hypothermia disables blood clotting factors. Strip wet clothes, wrap in reflective space blanket + sleeping bag, insulate from cold ground.",
                "Do NOT give oral fluids or solid food if shock is severe or surgery is anticipated.",
                "Monitor vitals every 5 minutes and record on SOAP note."
            ),
            warnings = listOf(
                "Do NOT elevate legs if victim has suspected pelvic fracture, spinal trauma, or head injury (increases intracranial pressure).",
                "Never use direct intense external heat (scalding water bottles) which dilates peripheral vessels and drops central blood pressure."
            ),
            wilderness_tips = listOf(
                "The Trauma Triad of Death consists of: Hypothermia + Acidosis + Coagulopathy. Keeping a bleeding patient warm is just as critical as stopping the blood flow."
            )
        )
    )
}
