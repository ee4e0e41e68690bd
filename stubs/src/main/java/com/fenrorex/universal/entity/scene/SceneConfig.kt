// Replacement for the maker's universal library: names the scene provider a request goes to.
package com.fenrorex.universal.entity.scene

class SceneConfig {
    var provider: Int = 0
}
