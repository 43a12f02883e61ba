package com.belsano.helper;

/**
 * When the game reports its server and role to NB.
 */
public enum NBServerRoleSubmitTypes {
	SELECT_SERVER, CREATE_ROLE, SELECT_ROLE, ENTER_GAME, ROLE_LEVELUP
}
