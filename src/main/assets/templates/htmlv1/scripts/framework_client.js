/* Served to pages that load the template's framework_client.js. The pages here call nothing of it:
   the player's functions come from comm.js. */
