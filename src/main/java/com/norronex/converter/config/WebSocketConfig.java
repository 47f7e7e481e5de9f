/*
 * Sets up STOMP messaging over WebSocket: an in-memory broker delivers messages whose destinations
 * begin with /topic, and clients open their STOMP session at the /ws endpoint before subscribing
 * to topics the server publishes to.
 */
package com.norronex.converter.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * STOMP over WebSocket: clients connect to /ws and subscribe to /topic/progress/{taskId} and
 * /topic/status/{taskId}.
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        registry.enableSimpleBroker("/topic");
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // The origin pattern "*" lets a page from any origin open the handshake.
        registry.addEndpoint("/ws").setAllowedOriginPatterns("*");
    }
}
