package com.pelrofen.devtools.ant.agent;

import java.io.Serializable;

/**
 * A message sent, serialized, to a remote deploy agent.
 */
public interface CommandMessage extends Serializable {
}
