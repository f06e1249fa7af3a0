/*
 * Inherits every member of PhotoUpload and adds none of its own.
 */
package net.soldevel.presenter.entities

class VideoUpload : PhotoUpload() {
}
